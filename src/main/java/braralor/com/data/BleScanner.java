/*
 * Keeps one process-wide BLE scanner whose scanning is reference counted: StartScan queues an
 * increase of countHolder and schedules a matching StopScan decrease. countLsnr starts the
 * platform scan when the count rises and stops it when the count returns to zero. ReInit supplies
 * the adapter and the status that StartScan requires to be READY; the constructor, the
 * adapter-state receiver and countLsnr all call it. Callbacks from the old or new scan API wrap
 * each hit in a parsed BTScanInfo for lsnrs. isScanning and latestScanStop are shared state that
 * keep one scan running and let it resume after Bluetooth turns back on.
 */
package braralor.com.data;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import braralor.com.ui.UiUtil;
import braralor.com.utils.BaseListenerList;
import braralor.com.utils.CountTrigle;
import braralor.com.utils.Hex;
import braralor.com.utils.TaskPool;
import braralor.com.utils.Util;

public class BleScanner {
	static final String TAG = BleScanner.class.getSimpleName();

	/*
	 * ---------------------------------------------------------------------------
	 * - Singleton operations
	 * ---------------------------------------------------------------------------
	 */

	private static BleScanner instance = null;
	private static final Object insLock = new Object();

	/**
	 * Builds the instance lazily on the first call; the second null check inside insLock stops two
	 * threads racing on that first call from each constructing one.
	 */
	public static BleScanner SingleInst() {
		if (instance == null) {
			synchronized (insLock) {
				if (instance == null)
					instance = new BleScanner();
			}
		}
		return instance;
	}

	/*
	 * ---------------------------------------------------------------------------
	 * - Construct
	 * ---------------------------------------------------------------------------
	 */

	private BleScanner() {
		// Register self lsnr
		countHolder.lsnrs.addLsnr(countLsnr);

		// Runs before the receiver is registered so Status() reflects the device at once; until
		// then stat holds 0, the value of STATE_NOT_SUPPORTTED.
		ReInit();

		// Register for receiving notifications of adaptor change state
		CoreData.appContext.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					final int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR);

					// The adapter held stays usable across a toggle; ReInit() fetches it again at
					// most once per checkGapCtl, and isScanning is cleared so the next count rise
					// starts a fresh scan.
					ReInit();
					isScanning.set(false);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.i(TAG, "Bluetooth turned off");
						StateChanged(ScanLsnr.STATE_NOT_OPENED);
						break;
					case BluetoothAdapter.STATE_ON:
						Log.i(TAG, "Bluetooth turned on");
						// A device already found to lack BLE support stays in that state even when
						// the adapter turns on.
						if (stat != ScanLsnr.STATE_NOT_SUPPORTTED){
							StateChanged(ScanLsnr.STATE_READY);
						}
						// Resumes a scan that the adapter going down cut short. If latestScanStop
						// is still 3000 ms ahead, StartScan(3050) runs with 50 ms of slack, and
						// StartScan itself refuses unless stat is READY by then.
						long next = latestScanStop  - System.currentTimeMillis();
						if(next>0){
							StartScan(next +50);
						}
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.i(TAG, "Turning Bluetooth off...");
						StateChanged(ScanLsnr.STATE_NOT_OPENED);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.i(TAG, "Turning Bluetooth on...");
						break;
					default:break;
					}
				}
			}
		}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@SuppressLint("InlinedApi")
	synchronized final boolean ReInit() {
		// When checkGapCtl says the gap has not passed, the previous adapter and status are kept
		// and true is returned, so true does not prove the scanner is ready.
		if (!checkGapCtl.passedNext())
			return true;
		Log.i(TAG, "Init ble scanner...");

		Context cont = CoreData.appContext;

		// A missing LE feature or Bluetooth service ends in NOT_SUPPORTTED and leaves blAdapter as
		// it was.
		if (!cont.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)
				|| cont.getSystemService(Context.BLUETOOTH_SERVICE) == null) {
			StateChanged(ScanLsnr.STATE_NOT_SUPPORTTED);
			Log.w(TAG, "Ble is not supported...");
			return false;
		}

		BluetoothManager blManager = (BluetoothManager) cont
				.getSystemService(Context.BLUETOOTH_SERVICE);

		blAdapter = blManager.getAdapter();

		// Falls back to the default adapter when the manager returns none.
		if (blAdapter==null){
			blAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// An adapter that exists but is off is still kept in blAdapter; only the status reports
		// NOT_ENABLED.
		if (blAdapter==null || !blAdapter.isEnabled()) {
			Log.w(TAG, "Ble is not enabled...");
			StateChanged(ScanLsnr.STATE_NOT_ENABLED);
			return false;
		}
		
		StateChanged(ScanLsnr.STATE_READY);
		return true;
	}

	public int Status() {
		return stat;
	}

	// get remote dev.
	public BleDevice GetRemoteDevice(String addrStr) {
		// Returns null until ReInit has stored an adapter.
		return blAdapter!=null?new BleDevice(blAdapter.getRemoteDevice(addrStr)):null;
	}

	public String GetLocalAddrStr() {
		return blAdapter!=null?blAdapter.getAddress():null;
	}

	public BluetoothAdapter GetAdaptor() {
		return blAdapter;
	}

	/*
	 * ---------------------------------------------------------------------------
	 * - Inner data
	 * ---------------------------------------------------------------------------
	 */
	BluetoothAdapter blAdapter;

	private int stat = 0;
	/**
	 * Receives status changes, scan start and stop, and each scanned device.
	 */
	public final BaseListenerList<LEScannerLsnr> lsnrs = new BaseListenerList<LEScannerLsnr>();

	// !!! This class needs reinit after bluetooth off and then on for a while
	private Util.Gap checkGapCtl = new Util.Gap(20000);

	/**
	 * Repeats the ScanLsnr state constants with the same values 0 to 3, so either set can be
	 * compared against Status().
	 */
	public static abstract class LEScannerLsnr extends ScanLsnr<BleScanner> {
		public final static int STATE_NOT_SUPPORTTED = 0;
		public final static int STATE_NOT_OPENED = 1;
		public final static int STATE_NOT_ENABLED = 2;
		public final static int STATE_READY = 3;

		/**
		 * No-op by default; called once per listener per advertisement, each time with its own
		 * freshly parsed BTScanInfo.
		 */
		public void DeviceScanned(BTScanInfo dev) {
		};
	}
	
	/**
	 * Base listener with no-op callbacks; Scanner is a type parameter for the object passed back
	 * in StateChanged.
	 */
	public static class ScanLsnr<Scanner> {
		public final static int STATE_NOT_SUPPORTTED = 0;
		public final static int STATE_NOT_OPENED = 1;
		public final static int STATE_NOT_ENABLED = 2;
		public final static int STATE_READY = 3;

		public void StateChanged(Scanner scanner, int stat, int lastStat) {};
		public void ScanStarted(){};
		public void ScanStopped(){};
	}

	/*
	 * ---------------------------------------------------------------------------
	 * - Status & Manage Operator
	 * ---------------------------------------------------------------------------
	 */

	final void StateChanged(final int newStat) {
		// Repeated reports of the current status are dropped, so listeners see only real
		// transitions, together with the previous value.
		int oldStat = stat;
		if (newStat == oldStat)
			return;
		stat = newStat;

		Log.i(TAG, "BleScanner change status: " + oldStat + " -> " + stat);
		
		lsnrs.broadcast(lsnr -> lsnr.StateChanged(BleScanner.this, newStat, oldStat));
	}

	/*
	 * ---------------------------------------------------------------------------
	 * - Scan Operator
	 * ---------------------------------------------------------------------------
	 */
	public static class BTScanInfo{
		public BleDevice dev;
		public byte[] advt;
		public double rssi = -10000;

		/**
		 * Each offset points at a field's length byte, not its data, and -1 means that field type
		 * was not seen. Each len is the length byte's value, which counts the type byte plus the
		 * data.
		 */
		public int svcMoreOffset = -1, svcMoreLen = -1;
		public int svcOffset = -1, svcLen = -1;

		public int isSupprots = 14;
		public int manuOffset = -1,manuLen = -1;

		public int nameOffset = -1,nameLen = -1;

		public int lightOffset = -1,lightLen = -1;

		public BTScanInfo(BleDevice dev, byte[] advt, double rssi) {
			Log.i(dev.getAddress(),"BtScanInfo=="+dev.getAddress());
			this.dev = dev;
			this.advt = advt;
			this.rssi = rssi;

			ParseAdvt();
		}
		public BTScanInfo(BleDevice dev, byte[] advt, double rssi, boolean reqParse) {
			this.dev = dev;
			this.advt = advt;
			this.rssi = rssi;
			if (reqParse)
				ParseAdvt();
		}

		@Override
		public String toString() {
			return "{ rssi: " + rssi + ", name: " + dev.getName() + ", addr: "
					+ dev.getAddress() + ", advt: " + Hex.encodeHexStr(advt);
		}

		public static final int BT_ADVT_FIELD_SHORT_SVC_UUID_MORE = 0x02;
		public static final int BT_ADVT_FIELD_SHORT_SVC_UUID_COMP = 0x03;
		public static final int BT_ADVT_FIELD_MANU_INFO = 0xff;

		public static final int BT_ADVT_FIEFD_NAME_INFO = 0x09;
		public static final int BT_ADVT_FIEFD_SUPPROTS_INFO = 0xff;

		/**
		 * Walks the advertisement as length-type-data structures. Example: bytes 02 01 06 05 09
		 * followed by four bytes. The first field (length 2, type 0x01) is skipped to offset 3.
		 * The second is recorded as nameOffset 3, nameLen 5, and offset reaches 9, ending the
		 * loop. A later field of the same type overwrites an earlier one.
		 */
		public void ParseAdvt() {
			if (advt==null)
				return;

			Log.d(TAG, "Parsing advertisement: [" + rssi + "]"
					+ Hex.encodeHexStr(advt) + ": " + dev.getName()+"/"+dev.getAddress());

			for (int offset = 0; offset < advt.length;) {
				int fieldLen = advt[offset] & 0xff;

				// A zero length byte is padding; offset moves on by one.
				if (fieldLen < 1) {
					offset += fieldLen + 1;
					continue;
				}

				// Field body occupies offset+1 .. offset+fieldLen
				if ((offset + fieldLen) >= advt.length) {
					// A field whose body would run past the array is skipped, and because the jump
					// lands beyond the end it also ends the walk.
					offset += fieldLen + 1;
					continue;
				}

				int fieldType = advt[offset + 1] & 0xff;
				if (fieldType == BT_ADVT_FIELD_SHORT_SVC_UUID_MORE) {
					svcMoreOffset = offset;
					svcMoreLen = fieldLen;
				} else if (fieldType == BT_ADVT_FIELD_SHORT_SVC_UUID_COMP) {
					svcOffset = offset;
					svcLen = fieldLen;
				} else if (fieldType == BT_ADVT_FIELD_MANU_INFO & fieldLen == 0x09) {
					manuOffset = offset;
					manuLen = fieldLen;
				} else if( fieldType == BT_ADVT_FIEFD_NAME_INFO){
					nameOffset = offset;
					nameLen = fieldLen;
					Log.i(TAG,"nameOffset=="+nameOffset+" nameLen=="+nameLen+"advt=="+advt[offset]);
				}
				offset += fieldLen + 1;
			}

			return;
		}

		public String getDeviceName(){
			String name =null;
			if(nameOffset < 0 || nameLen < 0 || advt == null || nameOffset + 2 > advt.length){
				return null;
			}
			// Copies the nameLen - 1 bytes after the type byte. ParseAdvt only keeps fields that
			// end inside advt, so the range stays in bounds; with nameOffset 3 and nameLen 5 this
			// is advt[5..9).
			byte[] nameInfo = Arrays.copyOfRange(advt,nameOffset+2,nameOffset+nameLen+1);
			if(nameInfo!=null){
				try {
					// If the decode throws, name stays null and null is returned.
					name = new String(nameInfo,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else{
				return null;
			}

			return name;
		}

		public boolean ContainsiBeaconLight(){
			if(manuOffset < 0 || manuLen < 0 || advt == null || manuOffset + 2 > advt.length){
				return false;
			}
			// Takes the first four data bytes; the length-9 check in ParseAdvt guarantees eight
			// are present.
			byte[] light = Arrays.copyOfRange(advt,manuOffset+2,manuOffset+6);
			Log.i(dev.getAddress(),"light=="+light.length);
			if(light==null || light.length == 0){
				return false;
			}else{
				// Matches only when those bytes equal 17, 2, 17, 2 in that order.
				if(((light[0] & 0xff) == 17) &&
						((light[1] & 0xff) == 2)&&
						((light[2] & 0xff) == 17) &&
						((light[3] & 0xff) == 2)){
					return true;
				}else{
					return false;
				}
			}

		}

		/**
		 * Searches the complete 16-bit UUID list first, then the incomplete one, and returns true
		 * at the first value equal to svcId; when neither field was seen it returns false at once.
		 */
		public boolean ContainsServiceUUID(int svcId) {
			if (svcOffset < 0 && svcMoreOffset < 0)
				return false;

			int ols[] = new int[] { svcOffset, svcLen, svcMoreOffset, svcMoreLen };

			// oIdx takes the values 0 and 2, pairing each offset with its length.
			for (int oIdx = 0; oIdx < ols.length - 1; oIdx += 2) {
				int offset = ols[oIdx];
				int len = ols[oIdx + 1];

				if (offset < 0)
					continue;

				BufProcessor dec = new BufProcessor(advt, offset + 2);
				// Field body after the type byte holds (len - 1) bytes of 16-bit UUIDs
				int svcCount = (len - 1) / 2;
				// Clamps the count so reads never pass the array end. For example, len 5 gives two
				// UUIDs unless fewer than four bytes follow the type byte.
				if (offset + 2 + svcCount * 2 > advt.length)
					svcCount = Math.max(0, (advt.length - offset - 2) / 2);

				// Each short is masked to 0..65535 before the compare, so svcId must be passed
				// unsigned (for example 0xABCD), and a negative svcId never matches.
				for (int idx = 0; idx < svcCount; ++idx)
					if ((dec.Get((short)0) & 0xffff) == svcId)
						return true;
			}
			return false;
		}
	}

	public static class BleDevice {
		public BluetoothDevice lowDev;

		/**
		 * Rejects null at construction so the delegating methods below never dereference a null
		 * device.
		 */
		public BleDevice(BluetoothDevice dev) {
			if (dev == null) {
				throw new IllegalArgumentException(
						"BleDevice must init with a valid dev, not null!");
			}
			this.lowDev = dev;
		}

		public String getAddress() {
			return lowDev.getAddress();
		}

		/**
		 * Returns the system device's name; the separate name field written by setName is not
		 * consulted.
		 */
		public String getName() {
			return lowDev.getName() == null ? null : lowDev
					.getName();
		}

		public void setName(String name){
			this.name = name;
		}
		public String name;

		/**
		 * Equality and hashCode both follow lowDev, so wrappers around equal devices match in sets
		 * and maps.
		 */
		@Override
		public boolean equals(Object oth) {
			return oth != null
					&& (oth == this || oth instanceof BleDevice && lowDev
							.equals(((BleDevice) oth).lowDev));
		}
		
		@Override
		public int hashCode() {
			return lowDev.hashCode();
		}
		
		@Override
		public String toString() {
			return lowDev.toString();
		}
	}

	private BluetoothAdapter.LeScanCallback scanCB = null;
	private ScanCallback leScannerCB = null;

	/**
	 * Created once and reused because stopLeScan must receive the same callback object that
	 * startLeScan got; lsnrs doubles as the lock for the lazy creation.
	 */
	final BluetoothAdapter.LeScanCallback ScanCB() {
		if (scanCB == null)
			synchronized (lsnrs) {
				if (scanCB == null) {

					scanCB = new BluetoothAdapter.LeScanCallback() {
						public void onLeScan(final BluetoothDevice device,
								final int rssi, final byte[] scanRecord) {

							// The BTScanInfo is built inside the broadcast lambda, so each
							// listener gets its own parsed copy.
							lsnrs.broadcast(lsnr -> lsnr.DeviceScanned(new BTScanInfo(
											new BleDevice(device), scanRecord, rssi)));
						}
					};
				}
			}

		return scanCB;
	}

	@TargetApi(21)
	final ScanCallback LeScannerCB() {
		if (leScannerCB == null)
			synchronized (lsnrs) {
				if (leScannerCB == null) {

					leScannerCB = new ScanCallback() {

						public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
							lsnrs.broadcast(lsnr -> {
								// A result without a scan record yields a BTScanInfo with null
								// advt, whose ParseAdvt returns at once and whose offsets stay -1.
								byte[] rcd = result.getScanRecord() != null
										? result.getScanRecord().getBytes()
										: null;

								if (rcd != null)
                                    Log.i(result.getDevice().getAddress(),Hex.encodeHexStr(rcd));

								lsnr.DeviceScanned(new BTScanInfo(new BleDevice(result.getDevice()), rcd, result.getRssi()));
							});
						}

						public void onBatchScanResults(
								List<ScanResult> results) {
							Log.d(TAG, "Scan get batch result: " + results);
							Log.i(TAG,"results"+results.size());
							// Batched results go through the single-result path one by one.
							for (ScanResult r : results) {
								onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
							}
						}

						public void onScanFailed(final int errorCode) {
							Log.w(TAG,"Start scan failed... maybe restart bluetooth is needed: "+errorCode);
							switch (errorCode) {
							// A scan is already running here, so isScanning is left true.
							case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
								break;
							// Every other failure clears isScanning so a later count rise can
							// retry. It also moves the status off READY, so StartScan refuses
							// until the adapter receiver or ReInit restores it.
							case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
								isScanning.set(false);
								StateChanged(ScanLsnr.STATE_NOT_OPENED);
								break;
							case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
								isScanning.set(false);
								StateChanged(ScanLsnr.STATE_NOT_SUPPORTTED);
								break;
							default:
								isScanning.set(false);
								StateChanged(ScanLsnr.STATE_NOT_OPENED);
								break;
							}	
						}
					};
				}
			}

		return leScannerCB;
	}

	private boolean CheckServer() {
		return stat == ScanLsnr.STATE_READY;
	}

	// mileTimes 扫描时间     millsecs-毫秒
	//CountTrigle 计数工具类 引用计数
	private CountTrigle countHolder = new CountTrigle(0) {
		protected boolean CanbeChanged(long currValue, long delta) {
			return currValue + delta >= 0;
		}
	};
	Util.Gap tipGap = new Util.Gap(30000);     // throttles the unstable-bluetooth toast
	/**
	 * Turns count transitions into platform scan calls: a fall to zero stops the scan and any rise
	 * tries to start one. The compare-and-set on isScanning limits each to one call per scan.
	 */
	private CountTrigle.CountLsnr countLsnr = new CountTrigle.CountLsnr() {
		@TargetApi(18)
		public void CountChanged(long count, long oldCount) {
			// Without an adapter it retries ReInit; if blAdapter is still null, this count change
			// is ignored and no scan starts or stops for it.
			if (blAdapter==null){
				ReInit();
			}
			if(blAdapter==null)
				return;
			// The stop itself only runs when isScanning was true, but ScanStopped is broadcast on
			// every drop to zero.
			if (count == 0 && oldCount > 0) {
				// Stop ble scan.
				if (isScanning.compareAndSet(true, false)){
					Log.i(TAG,"Stop scan bluetooth-LE devices!");
					if (Build.VERSION.SDK_INT < 21) { // Android-5
						blAdapter.stopLeScan(ScanCB());
					} else {
						BluetoothLeScanner scanner = blAdapter
								.getBluetoothLeScanner();
						if(scanner!=null){
							scanner.stopScan(LeScannerCB());
						}else{
							Log.v(TAG,"Scanner is null, stop failed, maybe bluetooth not opened/ready.");
						}	
					}
					Log.i(TAG,"Success stop scan bluetooth-LE devices!");
				}

				lsnrs.broadcast(lsnr -> lsnr.ScanStopped());
			} else if (count > oldCount) {
				// Start ble scan, alternating between the calling thread and the main thread
				final Runnable scan = () -> {
					final BluetoothAdapter adapter = blAdapter;//send a reference here would be more safe
					// A rise while a scan is already running does nothing here: the
					// compare-and-set fails and the existing scan continues.
					if (adapter != null)
						if (isScanning.compareAndSet(false, true)) {
							// Scan for new device
							lastScan = System.currentTimeMillis();
							if (Build.VERSION.SDK_INT < 21) { // Android-5
								Log.i(TAG,"Start to scan bluetooth-LE devices using old api(4.3 - 4.4)!");	
								// Stops any earlier scan on the same callback first. startLeScan's
								// result decides isScanning, and on failure the toast appears at
								// most once per tipGap.
								adapter.stopLeScan(ScanCB());
								isScanning.set(adapter.startLeScan(null,ScanCB()));
								if (!isScanning.get()) {
									Log.w(TAG, "Failed to start ble scanner, ble may be broken... please call user to restart app or phone...");
									if(tipGap.passedNext()){
										UiUtil.Toast("蓝牙不稳定，请重启手机或蓝牙",true);
									}
								}
							} else {
								Log.i(TAG,"Start to scan bluetooth-LE devices using new api(5.0+)!");	
								ScanSettings.Builder builder = new ScanSettings.Builder();
								// A delay of 0 asks for each result at once rather than in
								// batches.
								builder.setReportDelay(0);
								builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

								if (Build.VERSION.SDK_INT >= 23) {
									Log.i(TAG, "Scan bluetooth-LE devices using new api(6.0+)!");
									builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
									builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
									builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
								}

								ScanSettings ss = builder.build();
								BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
								if (scanner!=null){
									scanner.startScan(null, ss,LeScannerCB());
									Log.i(TAG,"Success start scan bluetooth-LE devices!");	
								}else{
									// Nothing started, so the next count rise may try again.
									isScanning.set(false);
									Log.v(TAG,"Scanner is null, start failed, maybe bluetooth not opened/ready.");
								}
								
							}

							// Schedules a safety CheckStop just past the 6000000 ms cap that
							// StartScan uses; it stops only if latestScanStop has already passed.
							TaskPool.DefTaskPool().PushTask(() -> CheckStop(),6000020L);
							
							// Posted through the task pool, and posted even when the new-API
							// scanner was null and nothing started.
							TaskPool.DefTaskPool().PushTask(() -> lsnrs.broadcast(lsnr -> lsnr.ScanStarted()));
						}
					};

					// When the flag is true the scan runs right here, on the thread delivering the
					// count change; otherwise it is posted to the main looper. The flag flips
					// after each rise, so consecutive rises alternate.
					if (isLastScanInMainThread) {
						scan.run();
					} else {
						Handler handle = new Handler(Looper.getMainLooper());
						handle.post(scan);
					}
					isLastScanInMainThread = !isLastScanInMainThread;
			}
		}
	};

	long lastScan = 0;
	/**
	 * True from a successful start until the stop path, a scan failure or the adapter receiver
	 * resets it.
	 */
	final AtomicBoolean isScanning = new AtomicBoolean(false);
	/**
	 * Wall-clock end time the latest StartScan asked for; each call overwrites it, so a shorter
	 * later request moves it earlier.
	 */
	private long latestScanStop = 0;

	/**
	 * mileTimes is in ms; zero, negative or 6000000-and-above values use the 6000000 cap for the
	 * scheduled stop. Example: StartScan(5000) schedules StopScan after 5000 ms, sets
	 * latestScanStop to now + 5000 and queues one increase. latestScanStop takes mileTimes
	 * unclamped, so StartScan(0) leaves it at now and the resume-on-enable path will not restart
	 * that scan.
	 */
	public void StartScan(long mileTimes) {
		// Outside READY nothing is counted and no stop is scheduled.
		if (!CheckServer())
			return;

		long scanPeriod = 6000000;
		if (mileTimes > 0 && mileTimes < scanPeriod)
			scanPeriod = mileTimes;

		// Ensure the scan will stoped..
		TaskPool.DefTaskPool().PushTask(() -> StopScan(),scanPeriod);
		latestScanStop = System.currentTimeMillis() + mileTimes;
		// The increase runs on the task pool, so the count logged below may not include it yet.
		TaskPool.DefTaskPool().PushTask(() -> countHolder.Increase());
		Log.d(TAG, "BleScanner request increase to: " + countHolder.Get()
				+ ", period: " + mileTimes + " ms");
	}

	/**
	 * Stops only once the latest requested end time has passed, so a scan extended by a newer
	 * StartScan keeps running.
	 */
	final void CheckStop() {
		if (System.currentTimeMillis() > latestScanStop)
			StopScan();
	}

	public void StopScan() {
		// Queued like the increase, so one StartScan and its scheduled StopScan balance out; the
		// scan ends only when every request is balanced and the count reaches zero.
		TaskPool.DefTaskPool().PushTask(() -> countHolder.Decrease());
		Log.d(TAG, "BleScanner request decrease to: " + countHolder.Get());
	}

	/**
	 * Flipped by countLsnr on each count rise.
	 */
	boolean isLastScanInMainThread = false;
}
