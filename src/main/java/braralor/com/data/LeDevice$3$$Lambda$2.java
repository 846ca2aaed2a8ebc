package braralor.com.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Defers _lambda$onDescriptorRead$10 by holding the descriptor and its characteristic. The
 * arguments are passed descriptor first, then characteristic.
 */
final class LeDevice$3$$Lambda$2 implements Runnable {
    private final LeDevice$3 arg$1;
    private final BluetoothGattDescriptor arg$2;
    private final BluetoothGattCharacteristic arg$3;

    private LeDevice$3$$Lambda$2(LeDevice$3 callback, BluetoothGattDescriptor bluetoothGattDescriptor, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.arg$1 = callback;
        this.arg$2 = bluetoothGattDescriptor;
        // Both are object references, so run sees any change made to them after capture, including
        // a newer descriptor value.
        this.arg$3 = bluetoothGattCharacteristic;
    }

    private static Runnable get$Lambda(LeDevice$3 callback, BluetoothGattDescriptor bluetoothGattDescriptor, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new LeDevice$3$$Lambda$2(callback, bluetoothGattDescriptor, bluetoothGattCharacteristic);
    }

    public static Runnable lambdaFactory$(LeDevice$3 callback, BluetoothGattDescriptor bluetoothGattDescriptor, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return new LeDevice$3$$Lambda$2(callback, bluetoothGattDescriptor, bluetoothGattCharacteristic);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$onDescriptorRead$10(this.arg$2, this.arg$3);
    }
}
