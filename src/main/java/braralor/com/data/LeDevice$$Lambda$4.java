package braralor.com.data;

import java.lang.invoke.LambdaForm$Hidden;

import braralor.com.utils.BaseListenerList;

/**
 * Adapter for BaseListenerList that passes each DeviceLsnr to LeDevice._lambda$setConnStatus$2
 * along with the ConnStatus captured at creation.
 */
final class LeDevice$$Lambda$4 implements BaseListenerList.Lam {
    private final LeDevice arg$1;
    private final LeDevice.DeviceLsnr.ConnStatus arg$2;

    private LeDevice$$Lambda$4(LeDevice leDevice, LeDevice.DeviceLsnr.ConnStatus connStatus) {
        this.arg$1 = leDevice;
        this.arg$2 = connStatus;
    }

    private static BaseListenerList.Lam get$Lambda(LeDevice leDevice, LeDevice.DeviceLsnr.ConnStatus connStatus) {
        return new LeDevice$$Lambda$4(leDevice, connStatus);
    }

    public static BaseListenerList.Lam lambdaFactory$(LeDevice leDevice, LeDevice.DeviceLsnr.ConnStatus connStatus) {
        return new LeDevice$$Lambda$4(leDevice, connStatus);
    }

    @Override
    @LambdaForm$Hidden
    public void l(Object object) {
        // Every listener in one pass gets this same captured status.
        this.arg$1._lambda$setConnStatus$2(this.arg$2, (LeDevice.DeviceLsnr) object);
    }
}
