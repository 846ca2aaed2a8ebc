/*
 * Logs debug lines tagged with time, thread id and thread name, and dumps byte arrays as hex rows
 * through the same call.
 */
package braralor.com.utils;

import android.util.Log;

public class Debug {

    public static final boolean isDebugVersion = true;
    public static final int BYTES_PER_LINE = 16;

    public static void dumpBytes(String TAG, byte[] bytes) {
        int len = bytes.length;
        // Full rows of 16 come first, then any remainder: 20 bytes give one row of 16 and one of
        // 4.
        int row = len / BYTES_PER_LINE;
        int end = row * BYTES_PER_LINE;
        for (int i = 0; i < row; i++) {
            String line = "";
            for (int j = i * BYTES_PER_LINE; j < (i + 1) * BYTES_PER_LINE; j++) {
                // Each byte prints as two hex digits and a comma; negative bytes print unsigned,
                // e.g. -1 as ff.
                line += String.format("%02x,", bytes[j]);
            }
            Debug.d(TAG, line);
        }

        if (end < len) {
            String line = "";
            for (int j = end; j < len; j++) {
                line += String.format("%02x,", bytes[j]);
            }
            Debug.d(TAG, line);
        }
    }

    public static void d(String TAG, String msg) {
        if (isDebugVersion) {
            // The class lock keeps the timestamp order the same as the order lines are logged.
            synchronized (Debug.class) {
                long time = System.currentTimeMillis();
                String threadName = Thread.currentThread().getName();
                long threadId = Thread.currentThread().getId();
                Log.d(TAG, "<" + time + ">:" + threadId + ":" + threadName + ">>" + msg);
            }
        }
    }
}
