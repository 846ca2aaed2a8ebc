package braralor.com.data;

import android.bluetooth.BluetoothGatt;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Keeps the BluetoothGatt and int from a connection-state callback, so
 * _lambda$onConnectionStateChange$9 can run later on whatever thread executes this Runnable.
 */
final class LeDevice$3$$Lambda$1 implements Runnable {
    private final LeDevice$3 arg$1;
    private final BluetoothGatt arg$2;
    private final int arg$3;

    private LeDevice$3$$Lambda$1(LeDevice$3 callback, BluetoothGatt bluetoothGatt, int i) {
        this.arg$1 = callback;
        this.arg$2 = bluetoothGatt;
        // The int is copied at capture time and keeps that value however long run is deferred.
        this.arg$3 = i;
    }

    private static Runnable get$Lambda(LeDevice$3 callback, BluetoothGatt bluetoothGatt, int i) {
        return new LeDevice$3$$Lambda$1(callback, bluetoothGatt, i);
    }

    public static Runnable lambdaFactory$(LeDevice$3 callback, BluetoothGatt bluetoothGatt, int i) {
        return new LeDevice$3$$Lambda$1(callback, bluetoothGatt, i);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$onConnectionStateChange$9(this.arg$2, this.arg$3);
    }
}
