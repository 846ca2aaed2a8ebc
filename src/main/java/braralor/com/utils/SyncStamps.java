/*
 * Tracks when a sync job last ran and decides, by schedule type, whether another attempt is due. A
 * caller claims an attempt with StartTry, which sets isSyncing atomically and records lastTry only
 * when a sync is due, then must end that attempt with SyncSucc or SyncFailed to release the flag.
 * DisConn and Reboot clear the history for connection- and boot-driven schedules, making the next
 * check due. saveClass and restoreClass persist the settings, plus the timestamps and counters
 * only for types from PER_DAY upward.
 */
package braralor.com.utils;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncStamps implements ISaveRestore {
	public long lastTry = 0;
	public long lastSucc = 0;
	/**
	 * Minimum milliseconds between attempts; NeedSync refuses within this span of lastTry, even
	 * before any success.
	 */
	public long tryGap = DEF_TRY_GAP;
	/**
	 * Used only by PER_GAP, and measured from lastTry, so a failed attempt also restarts the
	 * interval.
	 */
	public long perGapValue = DEF_PER_GAP_VALUE;
	public static final int DEF_TRY_GAP = (int) (10 * 1.5 * 1000); // 15s
	public static final int DEF_PER_GAP_VALUE = 60 * 60 * 1000; // 1 hour
	public static final int PER_CONN = 0;
	public static final int PER_BOOT = 1;
	public static final int PER_COUNT = 2;
	public static final int PER_DAY = 3;
	public static final int PER_GAP = 4;
	public static final int PER_WEEK = 5;
	public static final int PER_MONTH = 6;
	public static final int PER_MANUAL_DAYS = 7;
	public static final int MANUAL = 8;

	public static final int MAX_SYNC_TYPE = 9;

	public int syncType = PER_CONN;

	public int syncSuccTimes = 0;
	public int syncFailedTimes = 0;

	public int syncProgress = 0;

	/**
	 * Set while an attempt started by StartTry is running; SyncSucc or SyncFailed must clear it.
	 */
	public AtomicBoolean isSyncing = new AtomicBoolean(false);

	/**
	 * Read-only check that does not claim the flag, so a true answer can be stale by the time
	 * StartTry runs.
	 */
	public boolean SyncReqired() {
		if (isSyncing.get())
			return false;
		return NeedSync();
	}

	private boolean NeedSync() {
		if (System.currentTimeMillis() - lastTry < tryGap)
			return false;

		// After Reset both lastTry and syncSuccTimes are zero, so the gap check passes and any
		// type is due at once.
		if (syncSuccTimes == 0)
			return true;

		// Once a sync has succeeded, only PER_DAY and PER_GAP can become due again; other types
		// stay false until Reset.
		boolean needSync = false;
		switch (syncType) {
		case SyncStamps.PER_DAY:
			// Due once the local calendar day of lastSucc is no longer today's.
			Calendar last = Calendar.getInstance(), now = Calendar.getInstance();
			last.setTimeInMillis(lastSucc);
			needSync = last.get(Calendar.YEAR) != now.get(Calendar.YEAR)
					|| last.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
			break;
		case PER_GAP:
			// With defaults, an attempt at time t makes the next one due at t + 3600000.
			needSync = (System.currentTimeMillis() - lastTry >= perGapValue);
			break;
		}

		return needSync;
	}

	Util.Gap disconnGap = new Util.Gap(1000 * 60 * 15);
	public void DisConn() {
		// Resets are spaced by disconnGap (900000 ms).
		if(syncType == PER_CONN && disconnGap.passedNext()){
			Reset();
		}
	}
	
	/**
	 * Other schedule types keep their stamps and counters across a reboot.
	 */
	public void Reboot() {
		switch (syncType) {
		case PER_CONN:
		case PER_BOOT:
			Reset();
			break;
		}

	}

	public void Reset() {
		lastSucc = lastTry = 0;
		syncFailedTimes = syncSuccTimes = syncProgress = 0;
	}

	public boolean StartTry() {
		if (isSyncing.compareAndSet(false, true)) {
			if (NeedSync()) {
				// Stamped at the start, so tryGap counts from when the attempt began.
				lastTry = System.currentTimeMillis();
				return true;
			}
			isSyncing.set(false);
		}
		return false;
	}

	public void SyncSucc() {
		lastTry = System.currentTimeMillis();
		lastSucc = lastTry;
		syncSuccTimes++;
		isSyncing.set(false);
	}

	public void SyncFailed() {
		lastTry = System.currentTimeMillis();
		syncFailedTimes++;
		isSyncing.set(false);
	}

	@Override
	public void saveClass(Map<String, Object> map) {
		ISRUtil.save(syncType, "syncType", map);
		ISRUtil.save(tryGap, "tryGap", map);
		ISRUtil.save(perGapValue, "perGapValue", map);

		// Types below PER_DAY restart from zero after a restore instead of reusing old stamps.
		if (syncType >= PER_DAY) {
			ISRUtil.save(lastTry, "lastTry", map);
			ISRUtil.save(lastSucc, "lastSucc", map);
			ISRUtil.save(syncSuccTimes, "syncSuccTimes", map);
			ISRUtil.save(syncFailedTimes, "syncFailedTimes", map);
		}
	}

	@Override
	public Object restoreClass(Map<String, Object> map) {
		syncType = ISRUtil.restore(syncType, "syncType", map);
		tryGap = ISRUtil.restore(tryGap, "tryGap", map);
		perGapValue = ISRUtil.restore(perGapValue, "perGapValue", map);

		// Relies on syncType being restored first, so the same types reload their stamps.
		if (syncType >= PER_DAY) {
			lastTry = ISRUtil.restore(lastTry, "lastTry", map);
			lastSucc = ISRUtil.restore(lastSucc, "lastSucc", map);
			syncSuccTimes = ISRUtil.restore(syncSuccTimes, "syncSuccTimes",
					map);
			syncFailedTimes = ISRUtil.restore(syncFailedTimes,
					"syncFailedTimes", map);
		}
		return this;
	}

}
