package braralor.com.data;

import java.lang.invoke.LambdaForm$Hidden;

import braralor.com.utils.BaseListenerList;

/**
 * Adapter for BaseListenerList that hands each DeviceLsnr to LeDevice._lambda$setConfigStatus$1
 * together with the ConfigStatus fixed at creation.
 */
final class LeDevice$$Lambda$1 implements BaseListenerList.Lam {
    private final LeDevice arg$1;
    private final LeDevice.DeviceLsnr.ConfigStatus arg$2;

    private LeDevice$$Lambda$1(LeDevice leDevice, LeDevice.DeviceLsnr.ConfigStatus configStatus) {
        this.arg$1 = leDevice;
        this.arg$2 = configStatus;
    }

    private static BaseListenerList.Lam get$Lambda(LeDevice leDevice, LeDevice.DeviceLsnr.ConfigStatus configStatus) {
        return new LeDevice$$Lambda$1(leDevice, configStatus);
    }

    public static BaseListenerList.Lam lambdaFactory$(LeDevice leDevice, LeDevice.DeviceLsnr.ConfigStatus configStatus) {
        return new LeDevice$$Lambda$1(leDevice, configStatus);
    }

    @Override
    @LambdaForm$Hidden
    public void l(Object object) {
        // The cast throws ClassCastException if the list holds anything other than a DeviceLsnr.
        this.arg$1._lambda$setConfigStatus$1(this.arg$2, (LeDevice.DeviceLsnr) object);
    }
}
