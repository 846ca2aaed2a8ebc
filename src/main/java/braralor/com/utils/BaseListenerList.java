/*
 * Keeps an ordered list of listeners and runs an action on each one, optionally filtered by a
 * predicate. Each method is synchronized and also spins on isOping, a flag subclasses share so
 * their own unsynchronized walks of lsnrs exclude these methods. A listener that throws is logged
 * and the walk goes on to the next one.
 */
package braralor.com.utils;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseListenerList<Lsnr> {
    /**
     * True while a method reads or changes lsnrs; each method that sets it resets it in a finally
     * block.
     */
    protected AtomicBoolean isOping = new AtomicBoolean(false);

    public    synchronized void   addLsnr(Lsnr l) {
        {
            while (!isOping.compareAndSet(false, true)) ;
            try {
                // Null is ignored and a listener equal to one already held is not added again, so
                // it is not notified twice per broadcast.
                if (l != null && !lsnrs.contains(l)) {
                    lsnrs.add(l);
                }
            } finally {
                isOping.set(false);
            }
        }
    }
    public    synchronized void   remLsnr(Lsnr l) {
        {
            while (!isOping.compareAndSet(false, true)) ;
            try {
                // Removes the first equal entry; an absent or null listener leaves the list as it
                // was.
                lsnrs.remove(l);
            } finally {
                isOping.set(false);
            }
        }
    }

    public static class Pred<Lsnr>{
        /**
         * The default accepts nothing, so callers pass a subclass overriding p; a plain Pred makes
         * a filtered broadcast call no listener.
         */
        public boolean p(Lsnr lsnr){
            return false;
        }
    }
    public interface Lam<Lsnr> {
        public void l(Lsnr lsnr);
    }
    protected LinkedList<Lsnr>   lsnrs     = new LinkedList<Lsnr>();
    public synchronized void broadcast(Lam<Lsnr> action) {
        {

            while (!isOping.compareAndSet(false, true)) ;
            try {
                for (int idx = 0; idx < lsnrs.size(); idx++) {
                    try {
                        action.l(lsnrs.get(idx));
                    } catch (Throwable e) {
                        Log.w("BaseListenerList", "BaseListenerList broadcast caught exception: " + e);
                        e.printStackTrace();
                    }
                }
            } finally {
                isOping.set(false);
            }
        }
    }
    public synchronized void broadcast(Lam<Lsnr> action, Pred<Lsnr> pred) {
        {
            while (!isOping.compareAndSet(false, true)) ;
            try {
                for (int idx = 0; idx < lsnrs.size(); idx++) {
                    try {
                        Lsnr lsnr = lsnrs.get(idx);
                        if(pred.p(lsnr)){
                            action.l(lsnr);
                        }
                    } catch (Throwable e) {
                        Log.w("BaseListenerList", "BaseListenerList broadcast caught exception: " + e);
                        e.printStackTrace();
                    }
                }
            } finally {
                isOping.set(false);
            }
        }
    }

    public synchronized void clear() {
        {
            while (!isOping.compareAndSet(false, true)) ;
            try {
                lsnrs.clear();
            } finally {
                isOping.set(false);
            }
        }
    }
}
