package braralor.com.data;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.Iterator;

class LeDevice$3$1 implements Runnable {
    final LeDevice$3 gattCallback;

    LeDevice$3$1(LeDevice$3 callback) {
        this.gattCallback = callback;
    }

    @Override
    public void run() {
        // Locks the pending list so no other code synchronized on it can change it while this
        // runs.
        synchronized (this.gattCallback.pendingReadedDescs) {
            Iterator<BluetoothGattDescriptor> it = this.gattCallback.pendingReadedDescs.iterator();
            // Only the first pending descriptor is handled per run.
            if (it.hasNext()) {
                BluetoothGattDescriptor d = it.next();
                // The descriptor is read only if it has no value yet and the device is still
                // Connected.
                if (d.getValue() == null && this.gattCallback.device.connStatus() == LeDevice.DeviceLsnr.ConnStatus.Connected) {
                    this.gattCallback.device.gatt.readDescriptor(d);
                }
            }
        }
    }
}
