package braralor.com.data;

import braralor.com.utils.BaseListenerList;

/**
 * Listener callback that forwards its captured success flag to IOPort._lambda$writtenIOPort$7.
 * Each object passed must be an IOPortLsnr, otherwise the cast throws ClassCastException.
 */
final class LeDevice$IOPort$WrittenLambda1 implements BaseListenerList.Lam {
    private final LeDevice.IOPort port;
    private final boolean isSuccess;

    private LeDevice$IOPort$WrittenLambda1(LeDevice.IOPort iOPort, boolean isSuccess) {
        this.port = iOPort;
        this.isSuccess = isSuccess;
    }

    public static BaseListenerList.Lam create(LeDevice.IOPort iOPort, boolean isSuccess) {
        return new LeDevice$IOPort$WrittenLambda1(iOPort, isSuccess);
    }

    @Override
    public void l(Object obj) {
        this.port._lambda$writtenIOPort$7(this.isSuccess, (LeDevice.IOPort.IOPortLsnr) obj);
    }
}
