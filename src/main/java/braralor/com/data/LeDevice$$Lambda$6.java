package braralor.com.data;

import java.lang.invoke.LambdaForm$Hidden;

import braralor.com.utils.BaseListenerList;

final class LeDevice$$Lambda$6 implements BaseListenerList.Lam {
    private final LeDevice arg$1;
    /**
     * Holds a copy of the primitive reading, so every listener gets the value passed at creation
     * even if the device updates it later.
     */
    private final double arg$2;

    private LeDevice$$Lambda$6(LeDevice leDevice, double d) {
        this.arg$1 = leDevice;
        this.arg$2 = d;
    }

    private static BaseListenerList.Lam get$Lambda(LeDevice leDevice, double d) {
        return new LeDevice$$Lambda$6(leDevice, d);
    }

    public static BaseListenerList.Lam lambdaFactory$(LeDevice leDevice, double d) {
        return new LeDevice$$Lambda$6(leDevice, d);
    }

    @Override
    @LambdaForm$Hidden
    public void l(Object object) {
        this.arg$1._lambda$updateRssi$4(this.arg$2, (LeDevice.DeviceLsnr) object);
    }
}
