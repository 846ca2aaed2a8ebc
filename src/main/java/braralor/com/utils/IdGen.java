/*
 * Produces UniId values. The server id is made once on first use from two zero longs, random ids
 * come from two random longs, and the device id is built from the Wi-Fi MAC. theUid is shared by
 * getRandomUniId and getDevUniId, so once either has run, getDevUniId keeps returning that same
 * id, even a random fallback. getDevUniId needs CoreData.appContext set before its first call.
 */
package braralor.com.utils;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Random;

import braralor.com.data.CoreData;
import braralor.com.data.UniId;

public class IdGen {
    private static String TAG = IdGen.class.getSimpleName();

    private static UniId serverUniId=null;
    public static UniId getServerUniId() {
        if(serverUniId==null) {
            serverUniId = new UniId(0L, 0L);
        }
        return serverUniId;
    }

    private static UniId theUid=null;

    /**
     * Overwrites theUid on each call, which also changes what later getDevUniId calls return.
     */
    public static UniId getRandomUniId() {
        Random rand = new Random();
        theUid = new UniId(rand.nextLong(), rand.nextLong());
        return theUid;
    }

    /**
     * uniid built from the device's wifi mac, a random one if the mac is not available
     */
    public synchronized static UniId getDevUniId() {
        if(theUid!=null) {
            return theUid;
        }
        WifiManager wifiManager;
        WifiInfo wInfo;
        wifiManager = (WifiManager) CoreData.appContext.getSystemService(CoreData.appContext.WIFI_SERVICE);
        if(wifiManager==null) {
            Log.e(TAG,"can not get WifiManager");
            return getRandomUniId();
        }
        wInfo=wifiManager.getConnectionInfo();
        if(wInfo==null) {
            Log.e(TAG,"can not get wifi info");
            return getRandomUniId();
        }

        String macAddress=wInfo.getMacAddress();
        if(macAddress==null) {
            Log.e(TAG,"can not get wifi mac");
            return getRandomUniId();
        }
        String []parts=macAddress.split(":");
        if(parts.length!=6) {
            Log.e(TAG,"wrong mac!");
            return getRandomUniId();
        }
        // The six MAC bytes fill indices 2 to 7 behind two zero bytes, and UniId.toLong turns
        // these eight bytes into a long. A part that is not hexadecimal throws
        // NumberFormatException.
        byte []macParts=new byte[8];
        macParts[0]=0;
        macParts[1]=0;
        for(int i=0;i<parts.length;i++) {
            byte b= (byte) Integer.parseInt(parts[i],16);
            macParts[i+2]=b;
        }
        theUid = new UniId(rand.nextLong(), UniId.toLong(macParts,0),new byte[] {0x01});
        Log.d(TAG, "uid create with mac succeed!"+theUid.toString());
        return theUid;
    }

    public static short getShortId() {
        int ret=rand.nextInt();
        // Example: nextInt 100 becomes 355, and -1000 becomes -745. Values above 255 are cut to
        // their low 16 bits by the cast, so the result can still be 255 or less, or negative.
        if(ret<=255) {
            ret+=255;
        }
        return (short)(ret);
    }

    /**
     * Declared after the methods that use it, but as a static field it is set when the class
     * loads, before any of them runs.
     */
    private static Random rand = new Random();
    public static int randInt() {
        return rand.nextInt();
    }
}
