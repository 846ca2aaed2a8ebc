/*
 * Keeps the most recent values in fixed-capacity windows. IntUpdater and DoubleUpdater overwrite a
 * circular array and keep a running sum, so Sum and Avg need no loop; currCnt grows to the
 * capacity and then stays there. CommUpdater instead queues elements in a linked list guarded by a
 * spin flag, dropping the oldest when full, so a producer and a consumer on different threads can
 * hand items over. The base Reset clears only index and count; the subclasses also clear their
 * storage.
 */
package braralor.com.utils;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Updater{
	protected int currIdx = 0;
	protected int currCnt = 0;
	protected int arrLen = 3;
	
	public void Reset(){
		currIdx = currCnt = 0;
	}
	public int Size(){
		return currCnt;	
	}
	public int Capacity(){
		return arrLen;
	}
	
	public static class IntUpdater extends Updater{
		long sum = 0;
		int[] arr = null;
		public IntUpdater(int poolSize){
			if(poolSize < 2)
				throw new IllegalArgumentException(IntUpdater.class.getSimpleName() + " must init with a value >= 2!");
			arrLen = poolSize;
			arr = new int[arrLen];
		}
		public synchronized void Reset(){
			super.Reset();
			sum = 0;
			arr = new int[arrLen];
		}
		public synchronized void Push(int value){
			// Subtracts the value about to be overwritten; before the window fills that slot is
			// still zero. With capacity 3, pushes 1, 2, 3 fill slots 1, 2, 0; pushing 4 reuses
			// slot 1 and sum becomes 6 - 1 + 4 = 9.
			sum -= arr[(currIdx + 1) % arrLen];
			currIdx = (currIdx + 1) % arrLen;
			arr[currIdx] = value;
			sum += arr[currIdx];
			
			if(currCnt < arrLen)
				++currCnt;
		}
		public synchronized long Sum(){
			return sum;
		}
		public synchronized int Avg(){
			// Averages only the filled slots with truncating division: capacity 3 after pushes 1
			// and 2 gives 3 / 2 = 1.
			return currCnt > 0 ? (int)(sum / currCnt) : 0;
		}
		public int LastValue(){
			return arr[currIdx];
		}
		/**
		 * Index 0 is the latest value and 1 the one before; indexes from 0 to arrLen - 1 map back
		 * around the ring.
		 */
		public int LastValue(int index){
			return arr[(currIdx + arrLen - index)%arrLen];
		}
	}
	
	public static class DoubleUpdater extends Updater{
		double sum = 0;
		double[] arr = null;
		public DoubleUpdater(int poolSize){
			if(poolSize < 2)
				throw new IllegalArgumentException(DoubleUpdater.class.getSimpleName() + " must init with a value >= 2!");
			arrLen = poolSize;
			arr = new double[arrLen];
		}
		public synchronized void Reset(){
			super.Reset();
			sum = 0;
			arr = new double[arrLen];
		}
		/**
		 * Same ring logic as IntUpdater; the sum is a double, so Avg is not truncated.
		 */
		public synchronized void Push(double value){
			sum -= arr[(currIdx + 1) % arrLen];
			currIdx = (currIdx + 1) % arrLen;
			arr[currIdx] = value;
			sum += arr[currIdx];
			
			if(currCnt < arrLen)
				++currCnt;
		}
		public synchronized double Sum(){
			return sum;
		}
		public synchronized double Avg(){
			return currCnt > 0 ? sum / currCnt : 0;
		}
		public double LastValue(){
			return arr[currIdx];
		}
		public double LastValue(int index){
			return arr[(currIdx + arrLen - index)%arrLen];
		}
	}
	
	// 快速更新，不在主线程中计算数据值；但同时只应有一个线程在主动调用 Pop() 方法；
	public static class CommUpdater<TYPE> extends Updater {
		final private static String TAG = CommUpdater.class.getSimpleName();
		private LinkedList<TYPE> buff = new LinkedList<TYPE>();
		private AtomicBoolean isBuffProcessing = new AtomicBoolean(false);
		public CommUpdater(int maxSize){
			if(maxSize < 1 || maxSize > 128)
				throw new IllegalArgumentException(CommUpdater.class.getSimpleName() + " must init with a value >= 1 && value <= 128!");
			arrLen = maxSize;
		}
		/** 推入一个元素，应立即返回 */
		public void Push(TYPE elem){
			// Busy-waits until this thread owns the buffer; the finally block releases it even if
			// adding throws.
			while(!isBuffProcessing.compareAndSet(false, true)){
				// wait until the buffer is free
			}
			try{
				buff.add(elem);
				// Keeps at most maxSize elements, dropping the oldest.
				if(buff.size() > arrLen)
					buff.poll();
				// Mirrors the list size so Size reports queued elements.
				currCnt = buff.size();
			}catch(Throwable e ){
				Log.e(TAG, "CommUpdater push element failed: " + e);
			}finally{
				isBuffProcessing.compareAndSet(true, false);
			}
		}
		/** 弹出一个元素，应立即返回 */
		public TYPE Pop(){
			TYPE ret = null;
			while(!isBuffProcessing.compareAndSet(false, true)){
				// wait until the buffer is free
			}
			try{
				// poll returns null on an empty list, so null also means nothing was queued.
				ret = buff.poll();
				currCnt = buff.size();
			}finally{
				isBuffProcessing.compareAndSet(true, false);
			}
			return ret;
		}
		@Override
		public void Reset(){
			while(!isBuffProcessing.compareAndSet(false, true)){
				// wait until the buffer is free
			}
			// Clears the list and count while holding the flag, so no Push or Pop interleaves.
			buff.clear();
			super.Reset();
			isBuffProcessing.compareAndSet(true, false);
		}
	}
}
