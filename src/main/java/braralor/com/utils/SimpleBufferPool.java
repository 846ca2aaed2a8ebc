/*
 * Keeps a bounded first-in first-out queue of buffers shared between threads, with every list
 * operation guarded by bufOpLock. Push evicts the oldest entries until there is room, then
 * appends; Pop takes from the head. Listeners registered in lsnrs learn of each eviction and each
 * accepted push through tasks handed to TaskPool.DefTaskPool() rather than through inline calls.
 */
package braralor.com.utils;

import android.util.Log;

import java.util.LinkedList;

public class SimpleBufferPool<BufType>
{
    public static final String TAG = SimpleBufferPool.class.getSimpleName();
    public static final int
            DEF_BUFFER_POOL_SIZE = 32,
            DEF_AYSNC_BUF_LIST_SIZE = 8;

    private int maxSize = DEF_BUFFER_POOL_SIZE;
    private LinkedList<BufType> bufList = new LinkedList<BufType>();
    private Object bufOpLock = new Object();
    public final BaseListenerList<BufPoolLsnr<BufType>> lsnrs = new BaseListenerList<BufPoolLsnr<BufType>>();

    public static class BufPoolLsnr<BufType>
    {
        public void Pushed(BufType buf){}
        public void Dropped(BufType buf){}
    }

    public SimpleBufferPool(){this(DEF_BUFFER_POOL_SIZE);}
    public SimpleBufferPool(int maxSize)
    {
        if(maxSize < 1) throw new IllegalStateException("BufferPool must init with maxSize >= 1!");
        this.maxSize = maxSize;
    }
    /**
     * Returns null both for an empty pool and when a null buffer pushed earlier is at the head.
     */
    public BufType Pop()
    { synchronized (bufOpLock)
    { if(bufList.isEmpty()) return null;
        return bufList.poll();
    }
    }
    public boolean Push(final BufType buf)
    {
        synchronized (bufOpLock)
        {
            // Drops from the head until the size is below maxSize; for example, with maxSize 2
            // holding A and B, pushing C drops A and leaves B, C.
            for(;bufList.size() >= maxSize;)
            {
                Log.e(TAG, "Push buff full and auto update: "+buf);
                final BufType droppedBuf = bufList.poll();

                // Each listener the broadcast visits receives a task that reports the evicted
                // buffer, which is held in a final local so the task can use it.
                lsnrs.broadcast(new BaseListenerList.Lam<BufPoolLsnr<BufType>>() {
                    @Override
                    public void l(final BufPoolLsnr<BufType> l) {
                        TaskPool.DefTaskPool().PushTask(new Runnable() {
                            @Override
                            public void run() {
                                l.Dropped(droppedBuf);
                            }
                        });
                    }
                });
            }

            if(bufList.size() < maxSize && bufList.add(buf))
            {
                lsnrs.broadcast(new BaseListenerList.Lam<BufPoolLsnr<BufType>>() {
                    @Override
                    public void l(final BufPoolLsnr<BufType> l) {
                        TaskPool.DefTaskPool().PushTask(new Runnable() {
                            @Override
                            public void run() {
                                l.Pushed(buf);
                            }
                        });
                    }
                });
                return true;
            }
            else
            {Log.e(TAG, "Push buffer failed and rejected: "+buf); return false;}
        }
    }
    /**
     * Removes only the first match by equals; the same buffer may be pushed more than once.
     */
    public boolean Remove(BufType buf){synchronized(bufOpLock){return  bufList.remove(buf); }}

    public boolean Exist(BufType buf){ synchronized(bufOpLock){return bufList.contains(buf);}}
    public int Size(){synchronized (bufOpLock){return bufList.size();}}
    public void Clear(){ synchronized(bufOpLock){bufList.clear();}}


    public static final int BUF_PROC_STAT_SUCC = 0, BUF_PROC_STAT_TIMEOUT = 1, BUF_PROC_STAT_FAILED = 2, MAX_PROC_STAT=3;
    public static final boolean POOL_TYPE_SYNC = true, POOL_TYPE_ASYNC = false;

}
