/*
 * Tracks BLE devices seen by the shared scanner and turns qualifying advertisements into LeDevice
 * objects, kept in a map keyed by the scanned device. Scan results arrive through the scan
 * listener that the constructor registers. Under a lock on that map, each result admits, refreshes
 * or drops a device against an RSSI threshold and reports DeviceOnline or DeviceOffline to lsnrs.
 * The advertisement bytes are then parsed into beacon settings, which go both to the LeDevice and
 * to the DAO. Each admitted device forwards its own events through one shared listener to
 * devLsnrs, and every scan start removes and closes devices that report themselves offline.
 */
package braralor.com.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import braralor.com.dao.iBeaconDao;
import braralor.com.utils.BaseListenerList;
import braralor.com.utils.Hex;

//设备管理器中心
public class DeviceManager {
    /**
     * Log tag for general messages; per-device logs below use the device address as their tag
     * instead.
     */
    static final String TAG = DeviceManager.class.getSimpleName();
    /**
     * Receives the device name and the parsed beacon fields for each qualifying advertisement,
     * keyed by device address.
     */
    public iBeaconDao mDao;
    /**
     * 无参构造，注册扫描监听
     */
    public DeviceManager(){
        //使用context创建dao
        mDao= new iBeaconDao(CoreData.appContext);
        //注册扫描回调
        scanner.lsnrs.addLsnr(leScanLsnr);
    }

    /*
    下面为状态调用结果回调
     */
    public static class DeviceManagerLsnr {
        //设备上线
        public void DeviceOnline(LeDevice dev) {
        }
        //设备离线
        public void DeviceOffline(LeDevice dev) {
        }
    }

    /**
     * Receives DeviceOnline when a device is admitted to the map and DeviceOffline when one is
     * removed by a scan result or at scan start.
     */
    public final BaseListenerList<DeviceManagerLsnr> lsnrs = new BaseListenerList<>();
    /**
     * Gets the events of every scanned device through the single deviceLsnr, so one registration
     * here covers all devices.
     */
    public BaseListenerList<LeDevice.DeviceLsnr> devLsnrs = new BaseListenerList<>();

    /**
     * 设备监听回调，转发给devLsnrs
     */
    LeDevice.DeviceLsnr deviceLsnr = new LeDevice.DeviceLsnr() {
        @Override
        public void rssiChanged(LeDevice device, double newRssi) {
            // Each of these four overrides only relays its event with the same arguments to every
            // listener in devLsnrs.
            devLsnrs.broadcast(lsnr -> lsnr.rssiChanged(device, newRssi));
        }

        @Override
        public void configStatusChanged(LeDevice device, LeDevice.DeviceLsnr.ConfigStatus newState) {
            devLsnrs.broadcast(lsnr -> lsnr.configStatusChanged(device, newState));
        }

        @Override
        public void connStatusChanged(LeDevice device, LeDevice.DeviceLsnr.ConnStatus connStatus) {
            devLsnrs.broadcast(lsnr -> lsnr.connStatusChanged(device, connStatus));
        }

        @Override
        public void ChangeName(LeDevice device, String newName) {
            devLsnrs.broadcast(lsnr -> lsnr.ChangeName(device, newName));
        }
    };


    ///扫描器部分
    /***********************************************************************************************/
    public void UpdateBeaconConfig(BeaconConfig bc) {
        List<BleScanner.BleDevice> devs = new LinkedList<>(scannedDevice.keySet());
        for (BleScanner.BleDevice dev : devs) {
            LeDevice leDev = scannedDevice.get(dev);
            if (leDev != null &&
                    (leDev.configStatus() != LeDevice.DeviceLsnr.ConfigStatus.Selected)) {
                if (leDev.configStatus() == LeDevice.DeviceLsnr.ConfigStatus.Failed) {
                }
            }
        }
    }

    /*
    已扫描到的设备
     */
    Map<BleScanner.BleDevice, LeDevice> scannedDevice = new HashMap<>();
    /**
     * Shared scanner instance; field initializers run before the constructor body, so this and
     * leScanLsnr are set when the constructor registers the listener.
     */
    public BleScanner scanner = BleScanner.SingleInst();

    /*********************************************************************************************/
    //扫描回调
    private BleScanner.LEScannerLsnr leScanLsnr = new BleScanner.LEScannerLsnr() {
        @Override
        public void DeviceScanned(final BleScanner.BTScanInfo scanInfo) {
            //输出广播包hex
            String addressn= scanInfo.dev.getAddress();
            // Logs the raw advertisement for every result, including the unnamed devices dropped
            // just below.
            Log.i(addressn,"data=="+Hex.encodeHexStr(scanInfo.advt));
            //过滤没有设备名称的设备
            if(scanInfo.dev.getName()==null){
                // Unnamed devices are dropped before the base class is called, so they are not
                // passed on to it either.
                return;
            }
            //扫描器的结果继续向外扩散
            super.DeviceScanned(scanInfo);

            // Locking the map makes the lookup, the insertion or removal, and the parsing for one
            // result a single step; the listeners broadcast here run while the lock is held.
            synchronized (scannedDevice) {
                //null 表示设备没有添加
                LeDevice leDev = scannedDevice.get(scanInfo.dev);
                //未添加且含有服务0xF1FE或为iBeacon灯的设备
                if (leDev == null &&
                        (scanInfo.ContainsServiceUUID(0xF1FE) || scanInfo.ContainsiBeaconLight())) {

                    // A device is admitted only on its first qualifying result with rssi at or
                    // above progress; with progress at -80, a result at -90 is ignored and the
                    // device may be admitted on a later, stronger one.
                    Log.i(addressn,"leDv "+"==new devices");

                    /*
                     根据信号强度进行过滤
                     */
                    if (scanInfo.rssi < progress)
                        return;
                    //创建新设备
                    leDev = new LeDevice(scanInfo.dev, scanInfo.rssi);
                    //添加设备
                    if (!scannedDevice.containsKey(scanInfo.dev)) {
                        //广播的添加监听
                        leDev.lsnrs.addLsnr(deviceLsnr);
                        // New devices get deviceLsnr attached before insertion, so their events
                        // reach devLsnrs from the start.
                        scannedDevice.put(scanInfo.dev, leDev);
                    }
                    /**
                     * 零散的输出信息子段
                     */
                    Log.i(TAG, "Add a LeDevice: " + scanInfo.dev +"Hex==="+Hex.encodeHexStr(scanInfo.advt));
                    Log.i(addressn,scannedDevice.size()+"");
                    final LeDevice dev = leDev;
                    // The final copy lets the lambda capture the device.
                    lsnrs.broadcast(lsnr -> lsnr.DeviceOnline(dev));
                } else {
                    //对于已添加的设备进行更新操作
                    Log.i(addressn,"leDv "+"==update Devices");
                    // A result for an unknown device that matches neither check ends here without
                    // any parsing.
                    if (leDev == null) {
                        return;
                    }
                    // RSSI and name are refreshed before the threshold check, so a device that is
                    // about to be dropped still gets its last values.
                    leDev.updateRssi(scanInfo.rssi);
                    leDev.SetName(scanInfo.dev.getName());
                        /*
                         信号低于过滤值且不在连接或设置中时，移除设备并通知离线
                         */
                    if (scanInfo.rssi >= progress ||
                            leDev != null &&
                                    (
                                            leDev.configStatus() == LeDevice.DeviceLsnr.ConfigStatus.Connecting ||
                                                    leDev.configStatus() == LeDevice.DeviceLsnr.ConfigStatus.Setting)) {

                    } else {
                        // A known device is dropped when the result falls below progress and the
                        // device is not Connecting or Setting; with progress at -80, a result at
                        // -90 removes an idle device but keeps one that is being set up.
                        final LeDevice finalLeDev = leDev;
                        scannedDevice.remove(scanInfo.dev);
                        lsnrs.broadcast(lsnr -> lsnr.DeviceOffline(finalLeDev));
                        return;
                    }
                }
                // From here leDev is never null: it was either just created or found in the map
                // and kept.
                byte[] beaconPrefix={0x02,0x01, 0x06, 26,(byte)0xff, 0x4c,0,0x02,0x15};//表示：iBeacon框架协议的头
                byte[] noBeaconPrefix ={0x1e,(byte)0xff, 0x57, 0x53,0x10,0x02,0x01,(byte)0xf1};//表示：非iBeacon广播协议的头
                // copyOf pads with zeros when the advertisement is shorter than the prefix, so a
                // short packet simply fails to match.
                byte[] prefix = Arrays.copyOf(scanInfo.advt, beaconPrefix.length);
                byte[] noPrefix = Arrays.copyOf(scanInfo.advt, noBeaconPrefix.length);
                if(scanInfo.ContainsServiceUUID(0xF1FE)||scanInfo.ContainsiBeaconLight()){
                    if((scanInfo.ContainsiBeaconLight())) {
                        // Light devices get -1 as their support value instead of one parsed from a
                        // record.
                        leDev.updateCurrOtherBeaconfig(-1);
                    }else {
                        SetSupprots(scanInfo,leDev);
                    }
                    //扩散设备名称
                    leDev.updateName(scanInfo.getDeviceName());
                    //保存设备名称
                    mDao.update(scanInfo.dev.getAddress(),scanInfo.getDeviceName());

                }
                //通过iBeacon广播包更新；
                if (Arrays.equals(beaconPrefix, prefix)) {//beacon广播设备
                    Log.v(TAG, "Refreshing a LeDevice's beaconConfig: " + scanInfo);
                    // Parsing starts just past the matched prefix.
                    BufProcessor bp = new BufProcessor(scanInfo.advt, prefix.length);
                    //获取参数
                    UniId uuid = new UniId(bp.Get(0L), bp.Get(0L));
                    // Masking keeps the low 16 bits, so a value read as -1 becomes 65535; the byte
                    // mask below does the same for 0 to 255.
                    int major = bp.Get((short) 0) & 0xffff;
                    int minor = bp.Get((short) 0) & 0xffff;
                    int mrssi = bp.Get((byte) 0) & 0xff;
                    leDev.updateCurrBeaconConfig(uuid, major, minor, mrssi);
                    //更新数据库
                    mDao.update(scanInfo.dev.getAddress(),
                            uuid.toString(),
                            minor,major, mrssi,
                            (int) scanInfo.rssi,null);
                } else if (Arrays.equals(noBeaconPrefix, noPrefix)) {
                    // The fields are read one after another from just past the prefix, so
                    // reordering these calls changes which bytes each field gets.
                    AnalysisBackData abd = new AnalysisBackData(scanInfo.advt,noPrefix.length);
                    int headPemt=abd.Get((byte) 0) ;
                    int flags=abd.Get((byte) 0) ;
                    int battery=abd.Get((byte) 0);
                    int loopAdvInt=abd.Get((short) 0);
                    int curTxPower=abd.Get((byte) 0);
                    int autoCloseTime=abd.Get((byte) 0);
                    Long adv=abd.Get(0L);
                    leDev.updateCurrOtherBeaconConfig(headPemt,flags,battery,loopAdvInt,curTxPower);
                    //二次广播部分接受
                    mDao.updateTwoBroadcatInfo(scanInfo.dev.getAddress(),headPemt,flags,battery,loopAdvInt,curTxPower,autoCloseTime,(int) scanInfo.rssi,String.valueOf(adv));

                }
            }//scannedDevice synchronized
        }//DeviceScanned,

        //从0xff类型字段中读取支持值
        private void SetSupprots(final BleScanner.BTScanInfo scanInfo,LeDevice leDev){
            // -1 marks that no supports record has been found yet.
            int pos=-1, len=-1;
            //广播表接解析
            if(scanInfo.advt==null)return ;
            final int BTLE_AD_TYPE_OFFSET = 1;
            // Walks the length-type-data records: each starts with a length byte l that counts the
            // type and data bytes, so the next record begins at i + l + 1; for a packet starting
            // 02 01 06, the second record starts at index 3.
            for (int i = 0; i < scanInfo.advt.length;) {
                int l = scanInfo.advt[i] & 0xff;
                // A zero length byte advances by one byte and is skipped.
                if (l < 1) {
                    i += (l + 1);
                    continue;
                }
                // The record ends at index i + l, so it must lie inside the array; a record that
                // runs past the end stops the walk.
                if (i + l >= scanInfo.advt.length) {//record越界
                    break;
                }
                int t = scanInfo.advt[i + BTLE_AD_TYPE_OFFSET] & 0xff;
                if ((t == BleScanner.BTScanInfo.BT_ADVT_FIEFD_SUPPROTS_INFO)){
                    // When several records match, the last one wins, since pos and len are
                    // overwritten each time.
                    pos = i;
                    len = l;
                }
                i += (l + 1);
            }
            //获取支持值
            if (len >= 4 && pos != -1) {
                // The byte is read signed, so values of 0x80 and above arrive negative. It is the
                // third body byte after the type, so the record must be at least 4 long.
                int supp = scanInfo.advt[pos + 4];
                Log.i(scanInfo.dev.getAddress(),"supp=="+supp);
                // If no suitable record exists, the device's support value is left unchanged.
                leDev.updateCurrOtherBeaconfig(supp);
            }
        }

        // Passes the state change to the base listener and does nothing else.
        @Override
        public void StateChanged(BleScanner bleScanner, int i, int oldState) {
                super.StateChanged(bleScanner, i, oldState);
        }

        //开始扫描时移除不在线的设备并通知离线
        @Override
        public void ScanStarted() {
            super.ScanStarted();

            // Iterates over a snapshot of the keys so that entries can be removed from the map
            // during the loop.
            List<BleScanner.BleDevice> devs = new LinkedList<>(scannedDevice.keySet());
            final List<LeDevice> removed = new LinkedList<>();
            synchronized (scannedDevice) {
                for (BleScanner.BleDevice dev : devs) {
                    LeDevice leDev = scannedDevice.get(dev);
                    if (leDev != null && !leDev.isOnline()) {
                        // remove returns the mapped device, which is collected for the close and
                        // the notification done after the lock is released.
                        removed.add(scannedDevice.remove(dev));
                    }
                }
            }
            for (final LeDevice dev : removed) {
                // Each device is closed before listeners learn it went offline.
                dev.close();
                lsnrs.broadcast(lsnr -> lsnr.DeviceOffline(dev));
            }
        }

        @Override
        public void ScanStopped() {
            // Passes the event to the base listener and does nothing else.
            super.ScanStopped();
        }
    };

    /**
     * 清理所有的设备映射关系
     */
    public void clearDevicesData() {
        // Closes every mapped device and then empties the map; no DeviceOffline is broadcast for
        // them.
        for (Map.Entry<BleScanner.BleDevice, LeDevice> entry : scannedDevice.entrySet()) {
            if (entry.getKey() != null) {
                entry.getValue().close();
            }
        }
        scannedDevice.clear();
    }

    /*
        检查每个设备的任务队列
     */
    public void checkTasks() {
        // Works on a snapshot of the keys, so a device removed in the meantime returns null and is
        // skipped.
        List<BleScanner.BleDevice> devs = new LinkedList<>(scannedDevice.keySet());
        for (BleScanner.BleDevice dev : devs) {
            LeDevice leDev = scannedDevice.get(dev);
            if (leDev != null) {
                leDev.checkQueues();
            }
        }
    }

    /**
     * RSSI threshold in the units of scanInfo.rssi; with the default -127, a result is rejected
     * only if it is below -127.
     */
    int progress = -127;

    /**
     * 设置信号强度过滤值
     */
    public void setFilterRssi(int rssi) {
        // Takes effect from the next scan result: admitted devices are checked again on their next
        // advertisement and may then be dropped.
        progress = rssi;
    }

    /*
     开启扫描器
    */
    public void startScan(long msTimeOut){
        // The timeout is passed through to the scanner unchanged.
        scanner.StartScan(msTimeOut);
    }
    /*
        停止扫描器
     */
    public void stopScan(){
        scanner.StopScan();
    }

    /**
     * 获取扫描到的设备信息列表
     */
    public List<LeDevice> getScannedDevices() {
        // Returns a new list of the devices mapped at the time of the call, so later additions and
        // removals do not change it.
        return new ArrayList<>(scannedDevice.values());
    }
}
