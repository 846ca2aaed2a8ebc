package braralor.com.data;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Runnable that calls _lambda$connect$5 on the captured device. The thread it runs on is whichever
 * one executes it.
 */
final class LeDevice$$Lambda$7 implements Runnable {
    private final LeDevice arg$1;

    private LeDevice$$Lambda$7(LeDevice leDevice) {
        this.arg$1 = leDevice;
    }

    private static Runnable get$Lambda(LeDevice leDevice) {
        return new LeDevice$$Lambda$7(leDevice);
    }

    public static Runnable lambdaFactory$(LeDevice leDevice) {
        return new LeDevice$$Lambda$7(leDevice);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.arg$1._lambda$connect$5();
    }
}
