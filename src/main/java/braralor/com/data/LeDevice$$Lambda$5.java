package braralor.com.data;

import java.lang.invoke.LambdaForm$Hidden;

import braralor.com.utils.BaseListenerList;

/**
 * Adapter for BaseListenerList that passes each DeviceLsnr to LeDevice._lambda$SetName$3. Only the
 * device itself is captured.
 */
final class LeDevice$$Lambda$5 implements BaseListenerList.Lam {
    private final LeDevice arg$1;

    private LeDevice$$Lambda$5(LeDevice leDevice) {
        this.arg$1 = leDevice;
    }

    private static BaseListenerList.Lam get$Lambda(LeDevice leDevice) {
        return new LeDevice$$Lambda$5(leDevice);
    }

    public static BaseListenerList.Lam lambdaFactory$(LeDevice leDevice) {
        return new LeDevice$$Lambda$5(leDevice);
    }

    @Override
    @LambdaForm$Hidden
    public void l(Object object) {
        this.arg$1._lambda$SetName$3((LeDevice.DeviceLsnr) object);
    }
}
