/*
 * Holds a long counter whose steps up or down a subclass must approve, and tells listeners after
 * each change. Acquire and Release take a spin flag, ask CanbeChanged, step by one, clear the flag
 * and only then call CountChanged. The default CountChanged broadcasts the new and old values to
 * lsnrs. The nested detectors let a listener classify such a pair against one edge or a top and
 * bottom bound.
 */
package braralor.com.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CountTrigle {
    private static final String TAG = CountTrigle.class.getSimpleName();
    public static class CountLsnr {
        /**
         * Does nothing by default; listeners override it.
         */
        public void CountChanged(long newCount, long oldCount){

        }
        public static class EdgeDetecor{
            public static final int CHG_NONE            = 0;
            public static final int CHG_UP              = 1;
            public static final int CHG_UP_TO_EDGE      = 2;
            public static final int CHG_UP_FROM_EDGE    = 3;
            public static final int CHG_DOWN            = 4;
            public static final int CHG_DOWN_TO_EDGE    = 5;
            public static final int CHG_DOWN_FROM_EDGE  = 6;

            private long edge;
            public EdgeDetecor(long edge_) {
                edge = edge_;
            }
            /**
             * A move touches the edge when the edge lies between old and new inclusive. With edge
             * 5: 3 to 5 gives CHG_UP_TO_EDGE, 3 to 7 or 5 to 6 gives CHG_UP_FROM_EDGE, 7 to 6
             * gives CHG_DOWN.
             */
            public int ChangeType(long newCount, long oldCount) {
                if(newCount == oldCount) return CHG_NONE;
                else if(newCount < oldCount){
                    if (newCount <= edge && edge <= oldCount) {
                        return newCount == edge ? CHG_DOWN_TO_EDGE : CHG_DOWN_FROM_EDGE;
                    }else{
                        return CHG_DOWN;
                    }
                }else{
                    if (oldCount <= edge && edge <= newCount) {
                        return newCount == edge ? CHG_UP_TO_EDGE : CHG_UP_FROM_EDGE;
                    }else{
                        return CHG_UP;
                    }
                }
            }
        }
        public static class ScopeDetecor{
            public static final int CHG_NONE                 = 0;
            public static final int CHG_UP                   = 1;
            public static final int CHG_UP_TO_TOP            = 2;
            public static final int CHG_UP_OUT_TOP           = 3;
            public static final int CHG_DOWN                 = 4;
            public static final int CHG_DOWN_TO_BOTTOM       = 5;
            public static final int CHG_DOWN_OUT_BOTTOM      = 6;

            private long top;
            private long bottom;
            public ScopeDetecor(long top_, long bottom_) {
                if(top_<bottom_){
                    throw new IllegalArgumentException("Please make sure top("+top_+") >= bottom("+bottom_+")!");
                }
                top = top_;
                bottom = bottom_;
            }

            /**
             * Rises are checked only against top and falls only against bottom. With top 10,
             * bottom 0: 9 to 10 gives CHG_UP_TO_TOP, 10 to 12 gives CHG_UP_OUT_TOP, 1 to 0 gives
             * CHG_DOWN_TO_BOTTOM, 0 to 5 gives CHG_UP.
             */
            public int ChangeType(long newCount, long oldCount) {
                if(newCount == oldCount) return CHG_NONE;
                else if(newCount < oldCount){
                    if (newCount <= bottom && bottom <= oldCount) {
                        return newCount == bottom ? CHG_DOWN_TO_BOTTOM : CHG_DOWN_OUT_BOTTOM;
                    }else{
                        return CHG_DOWN;
                    }
                }else{
                    if (oldCount <= top && top <= newCount) {
                        return newCount == top ? CHG_UP_TO_TOP : CHG_UP_OUT_TOP;
                    }else{
                        return CHG_UP;
                    }
                }
            }
        }
    }
    public final BaseListenerList<CountLsnr> lsnrs = new BaseListenerList<CountLsnr>();
    private long count = 0;
    private AtomicBoolean lock = new AtomicBoolean(false);

    public CountTrigle(long currValue) {
        count = currValue;
    }

    public final  long        Get(){
        while (!lock.compareAndSet(false, true));
        long curr = count;
        lock.set(false);
        return curr;
    }
    /**
     * Increase maps to Release (count up) and Decrease to Acquire (count down).
     */
    public final  void        Increase(){
        Release();
    }
    public final  void        Decrease(){
        Acquire();
    }

    public void Acquire(){
        boolean changed = false;
        long newCount;
        while (!lock.compareAndSet(false, true));
        try {
            // CanbeChanged runs with the flag held, so an override must not call Get, Acquire or
            // Release on this object, which would spin forever.
            if(CanbeChanged(count, -1)) {
                count --;
                changed = true;
            }
            newCount = count;
        }finally {
            lock.set(false);
        }
        // Listeners run after the flag is cleared, so they may read or change the count; the old
        // value is rebuilt from the step of one, e.g. 4 after dropping to 3.
        if (changed)
            CountChanged(newCount, newCount+1);
    }
    public void Release(){
        boolean changed = false;
        long newCount;
        while (!lock.compareAndSet(false, true));
        try {
            if(CanbeChanged(count, 1)) {
                count ++;
                changed = true;
            }
            newCount = count;
        }finally {
            lock.set(false);
        }
        if (changed)
            CountChanged(newCount, newCount-1);
    }

    /**
     * Says whether currCount may move by delta, which is -1 from Acquire and +1 from Release;
     * false leaves the count unchanged and sends no notification.
     */
    protected abstract boolean CanbeChanged(long currCount, long delta);

    protected void CountChanged(final long newCount, final long oldCount){
        lsnrs.broadcast(new BaseListenerList.Lam<CountLsnr>() {
            @Override
            public void l(CountLsnr counterLsnr) {
                counterLsnr.CountChanged(newCount, oldCount);
            }
        });
    }
}
