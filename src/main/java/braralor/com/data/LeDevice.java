/*
 * Tracks one scanned BLE beacon and drives its configuration over GATT. A checkIsAccredit call,
 * accepted only while configStatus is Selected or Failed, fills a TaskQueues with PendingTask
 * steps such as password read, authorization, name, password, address, vendor, gap, UUID and
 * major/minor writes. checkQueues hands each step to updateCurrPendingTask, which either starts it
 * or connects first. The gattCb callbacks then move the run forward: discovery finds the IO port
 * and, when a beacon config is set, the UUID and major/minor characteristics; write completions
 * advance the current task; notifications turn device replies into connStatus and configStatus.
 * Every status change is broadcast to lsnrs, and an exhausted queue sets the final status and
 * disconnects.
 */
package braralor.com.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import braralor.com.data.LeDevice.DeviceLsnr.ConfigStatus;
import braralor.com.data.LeDevice.DeviceLsnr.ConnStatus;
import braralor.com.ui.UiUtil;
import braralor.com.utils.BaseListenerList;
import braralor.com.utils.Hex;
import braralor.com.utils.TaskPool;
import braralor.com.utils.Util;

/**
 * LeDevice : class used for setting config infomation
 * <p>
 * 1. create a LeDevice to connect BLe device.
 * 2. set up connection status and signal stregth.
 * 3. make BLe device working together  with app to updata config infomation
 */

public class LeDevice implements Comparable {
    static final String TAG = LeDevice.class.getSimpleName();

    /**
     * Scan result this object wraps; the constructor rejects one whose lowDev is null, and the
     * address, the scanned name and connectGatt all go through it.
     */
    BleScanner.BleDevice leDev;
    /**
     * Selects the protocol for the current run. When true, steps go through the IO port after
     * authorization and every write completion advances the task. When false, beacon values go
     * through FristMmCharPendingtask, and a completed major/minor write declares success 1000 ms
     * later.
     */
    boolean isTwo;
    /**
     * When true, a ReadPassword step is queued first and any 8-byte notification is compared with
     * password.
     */
    boolean isEncrypt;
    /**
     * Password of the current run; onCharacteristicChanged compares its default-charset bytes, as
     * hex, with an 8-byte notification.
     */
    String password;
    /**
     * Set to false when the device answers with a password that does not match.
     */
    boolean isQualified;
    byte moreInfo[] = new byte[64];

    // record of last reachable time
    private long lastReachableUtc = 0L;

    // set up the default status and signal strength of BLe device
    private DeviceLsnr.ConfigStatus configStatus = DeviceLsnr.ConfigStatus.Unselected;
    /**
     * The constructor replaces this through updateRssi; compareTo, GetDistance and isOnline's
     * callers read the live value.
     */
    public double rssi = -1000f;
    private DeviceLsnr.ConnStatus connStatus = DeviceLsnr.ConnStatus.Unreachable;

    // current beacon values and the listeners notified of device changes
    private BeaconConfig currBeaconConfig = new BeaconConfig();
    /**
     * Receives rssi, name, connection and config changes; each setter broadcasts on every call,
     * even when the new value equals the old one.
     */
    public final BaseListenerList<DeviceLsnr> lsnrs = new BaseListenerList<DeviceLsnr>();


    /**
     * get status of BLE device ConfigStatus
     *
     * @return
     */
    public DeviceLsnr.ConfigStatus configStatus() {
        return configStatus;
    }

    /**
     * The field is stored before the broadcast, so a listener that calls configStatus() sees the
     * new value. It is called from the tasks, from the gatt callbacks and from mTimeOut.
     */
    public void setConfigStatus(final DeviceLsnr.ConfigStatus configStatus) {
        this.configStatus = configStatus;
        lsnrs.broadcast((DeviceLsnr l) -> l.configStatusChanged(this, configStatus));
    }

    /**
     * get connection status of BLE device
     *
     * @return
     */
    public DeviceLsnr.ConnStatus connStatus() {
        return connStatus;
    }

    /**
     * Stored before broadcasting. connStatus decides whether updateCurrPendingTask starts a task
     * at once (AuthorSuccess) and which final status checkQueues sets when the queue runs out.
     */
    public void setConnStatus(final DeviceLsnr.ConnStatus connStatus) {
        this.connStatus = connStatus;
        lsnrs.broadcast((DeviceLsnr l) -> l.connStatusChanged(this, connStatus));
    }

    /**
     * Name sent by the last updatename ChangeInfoPendingTask; a successful UPDATENAMECODE reply
     * applies it through SetName.
     */
    String newName;
    // get mac address
    public String GetAddrString() {
        return leDev.getAddress();
    }

    // Get and set name of BLE device
    private String mName = null;

    /**
     * Reads the scan name once and caches it, so a later SetName wins over the scanned name; while
     * the scan name is null it is read again on each call.
     */
    public String GetName() {
        if(mName == null)
            mName = leDev.getName();
        return mName;
    }

    /**
     * Changes only the local name and notifies listeners; nothing is written to the device here.
     */
    public void SetName(String newName) {
        mName = newName;
        lsnrs.broadcast((DeviceLsnr l) -> l.ChangeName(this, mName));
    }

    /**
     * get current information of BLE device
     */
    public BeaconConfig GetCurrBeaconConfig() {
        // Returns the live object rather than a copy, so holders see later update calls.
        return currBeaconConfig;
    }

    /**
     * Combines the txPower last set by updateCurrBeaconConfig, read as the signed measured power
     * (stored 197 is -59), with the latest rssi.
     */
    public double GetDistance() {
        return calculateAccuracy((byte) currBeaconConfig.txPower, rssi);
    }

    /**
     * update infomation of BLE deice
     * @param uuid
     * @param major
     * @param minor
     * @param txPower
     */
    void updateCurrBeaconConfig(UniId uuid, long major, long minor, long txPower) {
        // Overwrites the four fields in place; GetDistance reads txPower from here.
        currBeaconConfig.uuid = uuid;
        currBeaconConfig.major = major;
        currBeaconConfig.minor = minor;
        currBeaconConfig.txPower = txPower;
    }

    /**
     * Fills the status, gap, battery and Power fields of the shared config in place.
     */
    void updateCurrOtherBeaconConfig(int status, int supports, int battery, int gap, int power) {
        currBeaconConfig.status = status;
        currBeaconConfig.gap = gap;
        currBeaconConfig.battery = battery;
        currBeaconConfig.Power = power;
    }

    void updateName(String name) {
        currBeaconConfig.name = name;
    }

    void updateCurrOtherBeaconfig(int supports) {
        currBeaconConfig.supports = supports;
    }

    /**
     * calculate distance according to current infomation of BLE device
     *
     * @param txPower
     * @param rssi
     * @return
     */
    public static double calculateAccuracy(long txPower, double rssi) { // Returns the distance
        // An rssi of exactly 0 returns -1 rather than a distance.
        if (rssi == 0) {
            return -1.0;
        }
        // With a negative txPower and a negative reading the ratio is positive. With txPower -59:
        // rssi -50 gives ratio 0.847 and 0.847^10 ≈ 0.19; rssi -59 gives ratio 1 and 0.89976 +
        // 0.111 ≈ 1.01; rssi -70 gives ratio 1.186 and 0.89976 × 1.186^7.7095 + 0.111 ≈ 3.47.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }
    }

    /**
     * set rssi of BLE device
     *
     * @param rssi
     */
    public void updateRssi(double rssi) {
        // Any rssi reading counts as contact, so lastReachableUtc is refreshed before the value is
        // stored and broadcast.
        updateLastReachableUtc();
        this.rssi = rssi;
        lsnrs.broadcast((DeviceLsnr l) -> l.rssiChanged(LeDevice.this, rssi));
    }

    /*
     * set time of last reacheable
     */
    public void updateLastReachableUtc() {
        lastReachableUtc = System.currentTimeMillis();
    }

    /**
     * get UTC of last reachable
     *
     * @return
     */
    public long getLastReachableUtc() {
        // While Connected the answer is the current time, so a connected device never looks stale.
        return (this.connStatus() == DeviceLsnr.ConnStatus.Connected ?
                System.currentTimeMillis() : lastReachableUtc);
    }

    /**
     * get Status of BLE device(online or offline)
     *
     * @return
     */
    public boolean isOnline() {
        // Online means Connected, or reached within the last 15000 ms. For example, a last reading
        // 16 s ago with connStatus Disconnected gives false.
        return (this.connStatus() == DeviceLsnr.ConnStatus.Connected ||
                System.currentTimeMillis() - lastReachableUtc <= 15 * 1000);
    }

    /**
     * Steps of the current run. Each checkIsAccredit replaces it, checkQueues nulls it when the
     * run ends, and doDisconnect's cleanup nulls it when it is still the queue that disconnect()
     * captured.
     */
    TaskQueues mTaskQueues;
    /**
     * Set only by doConnect and nulled only by doDisconnect after close. Callbacks that act on
     * state compare their gatt argument with this field and ignore events from any other
     * connection.
     */
    BluetoothGatt gatt;
    /**
     * Found during discovery by reading descriptor text, and only when beacon is set;
     * doDisconnect's cleanup sets it to null.
     */
    LeChar uuidChar;
    /**
     * Found the same way as uuidChar, from a descriptor mentioning both major and minor; cleared
     * on disconnect.
     */
    LeChar majorMinorChar;
    /**
     * Characteristic with short UUID lePortChar, found in onServicesDiscovered with notifications
     * switched on. The IO-port tasks write their packets to it, and device replies arrive on it.
     */
    LeChar lePort;

    int cuts;
    /**
     * Step currently running. The write and discovery callbacks copy it into a local pt before
     * use, because the reply handler and the tasks set it to null from other threads.
     */
    PendingTask mPendingTask = null;

    private AtomicBoolean isProcessingTask = new AtomicBoolean(false);
    /**
     * Non-null makes onServicesDiscovered search the descriptors for the UUID and major/minor
     * characteristics before the task starts; null lets the task learn about the IO port as soon
     * as services are found.
     */
    BeaconConfig beacon = null;
    private static final int pendingTaskTimeout = 1000 * 10;
    /**
     * Main-looper handler that runs the connect timeout, the delayed disconnects and the posted
     * discovery steps.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Fails a config still connecting or setting and disconnects; resets a finished config to Unselected.
     */
    private final Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            // Posted 3 s after the link reports Connected and removed by onServicesDiscovered, so
            // it acts only when discovery has not reported in time.
            if (LeDevice.this.configStatus() == DeviceLsnr.ConfigStatus.Setting ||
                    LeDevice.this.configStatus() == DeviceLsnr.ConfigStatus.Connecting) {
                LeDevice.this.setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                LeDevice.this.disconnect();
            } else if (LeDevice.this.configStatus() == DeviceLsnr.ConfigStatus.Successed) {
                LeDevice.this.setConfigStatus(DeviceLsnr.ConfigStatus.Unselected);
            }
        }
    };

    /**
     * As a short this value is negative. Short2UUID masks it with 0xffff back to 0x8007, giving
     * 00008007-0000-1000-8000-00805F9B34FB.
     */
    short lePortChar = (short) 0x8007;

    @Override
    public int compareTo(Object o) {
        LeDevice dev;
        // A null or non-LeDevice argument sorts after this device.
        if (o == null || !(o instanceof LeDevice))
            return -1;
        dev = (LeDevice) o;
        // Named devices sort before unnamed ones; otherwise the stronger signal comes first. For
        // example, this -50 and other -70 give (int)(-70 - -50) = -20, so this comes first.
        // Differences smaller than 1 truncate to 0 and compare equal.
        if (this.leDev.getName() != null && dev.leDev.getName() == null)
            return -1;
        else if (this.leDev.getName() == null && dev.leDev.getName() != null)
            return 1;
        else
            return (int) (dev.rssi - this.rssi);
    }

    /**
     * convert a 16-bit short UUID to a 128-bit UUID on the Bluetooth base UUID
     *
     * @param shortUUID
     * @return
     */
    public static UUID Short2UUID(int shortUUID) {
        // %04X on the masked value always yields four hex digits, for example 0x2A gives
        // 0000002A-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUUID & 0xffff));
    }

    public LeDevice(BleScanner.BleDevice leDev, double rssi) {
        if (leDev == null || leDev.lowDev == null)
            throw new IllegalArgumentException("Please init LeDevice with valid BleDevice: " + leDev);

        // No one holds a reference to the new object yet, so this broadcast and the one in
        // updateRssi reach no listener.
        setConnStatus(DeviceLsnr.ConnStatus.Reachable);
        this.leDev = leDev;
        this.updateRssi(rssi);
    }

    /**
     * Starts a gatt connection unless one exists or is already connected or connecting.
     */
    private void CheckReady() {
        synchronized (this) {
            Log.i("TestData", "begin connect");
            // The gatt null check here runs before doConnect is posted; doConnect repeats the
            // check on the main looper before opening a connection.
            if (gatt == null && connStatus() != DeviceLsnr.ConnStatus.Connected && connStatus() != DeviceLsnr.ConnStatus.Connecting) {
                Log.i("TestData", "start connect");
                connect();
            }
        }
    }

    /**
     * Queues authorization (when isTwo) and then either the beacon info or a name change.
     *
     * @param tag : "beaconinfo" writes the beacon config, any other tag changes the name to info
     */
    public void checkIsAccredit(String password, String info, String tag, BeaconConfig config, boolean isTwo, boolean isEncrypt, boolean isEmtpy) {
        ChangeInfoPendingTask pendingTask;
        // Only a Selected or Failed device may be configured; any other state logs a warning and
        // returns without touching the queue.
        if (configStatus != DeviceLsnr.ConfigStatus.Selected && configStatus != DeviceLsnr.ConfigStatus.Failed) {
            Log.w(TAG, "Cannot config a device not Selected! " + leDev);
            return;
        } else {
            // The arguments are kept on the device because the gatt callbacks read isTwo,
            // isEncrypt, password and beacon while the run goes on.
            this.beacon = config;
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            this.password = password;
            // A fresh queue replaces any earlier run, so its index and its tasks are dropped.
            mTaskQueues = new TaskQueues();
            mTaskQueues.removeAllPendingTask();
            // Queue start for each case: isTwo with isEncrypt gives ReadPassword then Authority;
            // isTwo, plain and isEmtpy gives Authority alone; isTwo, plain and not isEmtpy adds a
            // changepassword step that sends password as both old and new values, with eight zero
            // bytes as the new value when password is 00000000.
            if (isTwo == true) {
                if (isEncrypt == true) {
                    mTaskQueues.addTask(new ReadPassword());
                    AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                    mTaskQueues.addTask(mPendTask);
                } else {
                    if (isEmtpy == true) {
                        AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                        mTaskQueues.addTask(mPendTask);
                    } else {
                        AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                        mTaskQueues.addTask(mPendTask);
                        boolean isReset = false;
                        if (password.equals("00000000")) {
                            isReset = true;
                        }
                        mTaskQueues.addTask(new ChangeInfoPendingTask(password, password, "changepassword", isReset));
                    }
                }
            }
            // Example: isTwo with tag beaconinfo ends with Uuid then MmChar after the
            // authorization steps. Without isTwo the whole queue is one FristMmCharPendingtask,
            // which writes the UUID and then major/minor itself.
            if ("beaconinfo".equals(tag)) {
                if (isTwo) {
                    mTaskQueues.addTask(new UuidPendingTask(config.uuid));
                    mTaskQueues.addTask(new MmCharPendingtask(config));
                } else {
                    mTaskQueues.addTask(new FristMmCharPendingtask(config));
                }
            } else {
                if (!isTwo) {
                    mTaskQueues.addTask(new UpdateNamePendingTask(info));
                } else {
                    pendingTask = new ChangeInfoPendingTask(info, "updatename");
                    mTaskQueues.addTask(pendingTask);
                }
            }
        }
        // checkQueues hands the first task to updateCurrPendingTask. Unless connStatus is already
        // AuthorSuccess, that marks config Connecting and connects.
        checkQueues();
    }

    /**
     * Queues authorization and one info change of the given type for a Selected or Failed device,
     * then starts the queue.
     */
    public void checkIsAccredit(String password, String info, String type, boolean isTwo, boolean isEncrypt) {
        if (configStatus != DeviceLsnr.ConfigStatus.Selected && configStatus != DeviceLsnr.ConfigStatus.Failed) {
            Log.w(TAG, "Cannot config a device not Selected! " + leDev);
            return;
        } else {
            // Single-change variant. Without isTwo only an UpdateNamePendingTask for info is
            // queued, whatever type holds.
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            this.password = password;
            mTaskQueues = new TaskQueues();
            mTaskQueues.removeAllPendingTask();
            if (isTwo == true) {
                if (isEncrypt == true) {
                    mTaskQueues.addTask(new ReadPassword());
                }
                // A null password authorizes with "00000000", and the password read back from an
                // encrypted device is compared with it.
                if (password == null)
                    password = this.password = "00000000";
                mTaskQueues.addTask(new AuthorityPendingTask(password));
                // type picks the payload builder in ChangeInfoPendingTask.start: updatename,
                // changepassword, changevendorinfo or broadcastgap.
                mTaskQueues.addTask(new ChangeInfoPendingTask(info, type));
            } else {
                mTaskQueues.addTask(new UpdateNamePendingTask(info));
            }
        }
        checkQueues();
    }

    public void checkIsAccredit(String oldInfo, String newInfo, String tag, boolean isReSet, boolean isTwo, boolean isEncrypt) {
        AuthorityPendingTask mPendTask;

        if (configStatus != DeviceLsnr.ConfigStatus.Selected && configStatus != DeviceLsnr.ConfigStatus.Failed) {
            Log.w(TAG, "Cannot config a device not Selected! " + leDev);
            return;
        } else {
            // beacon is cleared so that discovery hands the task the IO-port result at once,
            // without searching for the UUID and major/minor characteristics.
            this.beacon = null;
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            // oldInfo serves both as the authorization password and as the old half of the change
            // message.
            this.password = oldInfo;
            mTaskQueues = new TaskQueues();
            mTaskQueues.removeAllPendingTask();
            if (isTwo) {
                if (isEncrypt == true) {
                    mTaskQueues.addTask(new ReadPassword());
                }
                mPendTask = new AuthorityPendingTask(oldInfo);
                mTaskQueues.addTask(mPendTask);
            }
            // The change task is queued with or without isTwo; it always writes through the IO
            // port.
            mTaskQueues.addTask(new ChangeInfoPendingTask(oldInfo, newInfo, tag, isReSet));
        }
        checkQueues();
    }

    /**
     * @param password :  password of BLE device
     * @param macAddress  : MacAddress
     * @param macTag     :  change type for macAddress: "changemacadress" or "changevendorinfo"
     * @param vendorInfo    :  vendorInfo byte code
     * @param vendorTag     :  change type for vendorInfo
     * @param broadcastGap    : num of BroadcastGap
     * @param gapTag     :  change type for broadcastGap
     */
    public void checkIsAccredit(String password, boolean isEncrypt, boolean isEmpty, byte[] macAddress, String macTag, byte[] vendorInfo, String vendorTag, Long broadcastGap, String gapTag, BeaconConfig config, boolean isTwo) {
        if (configStatus != DeviceLsnr.ConfigStatus.Selected && configStatus != DeviceLsnr.ConfigStatus.Failed) {
            Log.w(TAG, "Cannot config a device not Selected! " + leDev);
            return;
        } else {
            this.beacon = config;
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            this.password = password;
            mTaskQueues = new TaskQueues();
            // Example with isTwo, plain, not isEmpty and all three tags set: Authority,
            // changepassword, ChangeMacAndVendor for the address, ChangeInfo for the gap,
            // ChangeMacAndVendor for vendor data, Uuid, MmChar.
            if (isTwo) {
                if (isEncrypt == true) {
                    mTaskQueues.addTask(new ReadPassword());
                    AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                    mTaskQueues.addTask(mPendTask);
                } else {
                    if (isEmpty == true) {
                        AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                        mTaskQueues.addTask(mPendTask);
                    } else {
                        AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                        mTaskQueues.addTask(mPendTask);
                        boolean isReSet = false;
                        if (password.equals("00000000")) {
                            isReSet = true;
                        }
                        mTaskQueues.addTask(new ChangeInfoPendingTask(password, password, "changepassword", isReSet));
                    }
                }
                // Optional steps follow authorization in this order: address, broadcast gap,
                // vendor info; a null tag skips its step. broadcastGap must be non-null whenever
                // gapTag is set, and config must be non-null because its uuid is always written.
                if (macTag != null) {
                    mTaskQueues.addTask(new ChangeMacAndVendor(macAddress, macTag));
                }
                if (gapTag != null) {
                    mTaskQueues.addTask(new ChangeInfoPendingTask(broadcastGap.longValue(), gapTag));
                }
                if (vendorTag != null) {
                    mTaskQueues.addTask(new ChangeMacAndVendor(vendorInfo, vendorTag));
                }
                mTaskQueues.addTask(new UuidPendingTask(config.uuid));
                mTaskQueues.addTask(new MmCharPendingtask(config));
            } else {
                // Without isTwo the address, vendor and gap arguments play no part; only the
                // beacon values are written.
                mTaskQueues.addTask(new FristMmCharPendingtask(config));
            }
        }
        checkQueues();
    }

    /**
     * Posts doConnect to the main looper instead of calling it on the current thread.
     */
    private void connect() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> doConnect());
    }

    final void disconnect() {
        synchronized (this) {
            // doDisconnect runs 500 ms later on the main looper; repeated calls post several runs,
            // and a run that finds gatt null does nothing.
            final TaskQueues queues = mTaskQueues;
            mHandler.postDelayed(() -> doDisconnect(queues), 500);
        }
    }

    /**
     * Only schedules the delayed disconnect; the listeners stay registered.
     */
    public void close() {
        disconnect();
    }

    /**
     * Makes task the current one; starts it when authorized, otherwise connects first.
     *
     * @param task
     */
    public void updateCurrPendingTask(final PendingTask task) {
        synchronized (LeDevice.this) {
            // A null task is ignored. Otherwise there are three outcomes: AuthorSuccess starts the
            // task at once; Connected only stores it, and the discovery path later starts it
            // through foundIOPort; any other state sets config Connecting and calls CheckReady.
            if (task != null) {
                synchronized (LeDevice.this) {
                    mPendingTask = task;
                    if (connStatus() == DeviceLsnr.ConnStatus.AuthorSuccess) {
                        synchronized (mPendingTask) {
                            Log.i("TestData", "AuthorSuccess");
                            mPendingTask.start();
                        }
                    } else if (connStatus() != DeviceLsnr.ConnStatus.Connected && connStatus() != DeviceLsnr.ConnStatus.AuthorSuccess) {
                        setConfigStatus(DeviceLsnr.ConfigStatus.Connecting);
                        Log.i("TestData", "checkReady");
                        CheckReady();
                    }
                }
            }
        }
    }

    /**
     * Starts the next queued task; when the queue is done, sets the final config status and disconnects.
     */
    public void checkQueues() {
        // With no queue (none set up yet, or ended) there is nothing to do.
        if (mTaskQueues == null)
            return;
        // getNextTask moves the queue index forward, so each task is handed out once unless
        // reStartPendingTask rewinds it.
        PendingTask pendingtask = mTaskQueues.getNextTask();
        Log.i("TestData", mTaskQueues.currPost + "");
        synchronized (LeDevice.this) {
            Log.i("TestData", "uuid1");
            if (pendingtask != null) {
                if (mPendingTask != null) {
                    mPendingTask = null;
                }
                // The previous task is dropped first, so callbacks still running for it see a
                // different mPendingTask and ignore their work.
                updateCurrPendingTask(pendingtask);
            } else {
                // With the queue used up, the queue is dropped and the outcome follows connStatus:
                // AuthorSuccess gives Successed, AuthorFail or Disconnecting gives Failed, and any
                // other state leaves configStatus unchanged. The link is closed in every case.
                if (mTaskQueues != null) {
                    mTaskQueues = null;
                }
                Log.i("TestData", "uuid1");
                if (connStatus() == DeviceLsnr.ConnStatus.AuthorSuccess) {
                    setConfigStatus(DeviceLsnr.ConfigStatus.Successed);
                } else if (connStatus() == DeviceLsnr.ConnStatus.AuthorFail || connStatus() == DeviceLsnr.ConnStatus.Disconnecting) {
                    setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                }
                disconnect();
            }
        }
    }

    /**
     * Drops the current task and resets both beacon characteristics' write flags while keeping the
     * characteristics themselves.
     */
    void clearPendingTask() {
        synchronized (LeDevice.this) {
            if (mPendingTask != null) {
                mPendingTask = null;
            }
            if (uuidChar != null)
                uuidChar.clear();
            if (majorMinorChar != null)
                majorMinorChar.clear();
        }
    }

    /**
     * Drops the current pending task.
     *
     * @param isSucc : whether pending task is successful or not
     * @return always true
     */
    boolean pendingTaskFinished(boolean isSucc) {
        if (mPendingTask != null) {
            synchronized (mPendingTask) {
                mPendingTask = null;
            }
        }
        return true;
    }

    /**
     * Closes the gatt connection and clears the characteristics and tasks.
     */
    final void doDisconnect(final TaskQueues queues) {
        if (gatt != null) {
            Log.i("TestData", "Try to disconnect ble device: " + leDev);
            // The characteristic and task references are cleared by a task pushed to TaskPool, so
            // they are not necessarily null yet when the status turns Disconnected below. A queue
            // that a retry has put in place since disconnect() was called is kept.
            TaskPool.DefTaskPool().PushTask(new Runnable() {
                @Override
                public void run() {
                    uuidChar = null;
                    majorMinorChar = null;
                    lePort = null;

                    synchronized (LeDevice.this) {
                        if (mTaskQueues == queues) {
                            mPendingTask = null;
                            mTaskQueues = null;
                        } else if (mPendingTask != null) {
                            // A config retried since disconnect() was called connects again,
                            // once this link is closed, to run its tasks.
                            mHandler.post(() -> CheckReady());
                        }
                    }
                }
            });
            // disconnect then close release the link. gatt is nulled before Disconnected is
            // broadcast, so later callbacks from the closed gatt fail the gatt comparison in
            // gattCb.
            gatt.disconnect();
            gatt.close();
            gatt = null;
            setConnStatus(DeviceLsnr.ConnStatus.Disconnected);
        }
    }

    /**
     * Opens a gatt connection to the device unless one exists.
     */
    final void doConnect() {
        Log.i("TestData", Thread.currentThread().getName());
        // autoConnect false asks the platform for a direct connection. Every event of the new gatt
        // arrives in gattCb, and Connecting is broadcast before the call.
        if (gatt == null) {
            setConnStatus(DeviceLsnr.ConnStatus.Connecting);
            Log.i(TAG, "Try to connect ble device: " + leDev);
            gatt = leDev.lowDev.connectGatt(CoreData.appContext, false, gattCb);
        }
    }

    /**
     * All GATT events for this device arrive here. The handlers that change state first check that
     * the event belongs to the current gatt.
     */
    private BluetoothGattCallback gattCb = new BluetoothGattCallback() {

    	// Built with 30000 ms; its passedNext result decides whether checkGattStatue shows the
    	// toast.
    	Util.Gap tipGap = new Util.Gap(1000 * 30);
    	// Descriptors still to be read during discovery. It is guarded by its own monitor because
    	// discovery, the TaskPool reader and the main-looper read handler all touch it.
    	List<BluetoothGattDescriptor> pendingReadedDescs = new LinkedList<>();
    	final LeDevice device = LeDevice.this;

		// Every callback passes its status here; only 133 and 257 can raise the toast, and only
		// when tipGap allows it.
		private void checkGattStatue(int status)
		{
        	if((status==133||status==257)&&tipGap.passedNext())
        		UiUtil.Toast("蓝牙不稳定，请重启手机或蓝牙",true);
		}
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any state change, including a drop, refreshes lastReachableUtc; this runs before the
            // gatt check, so events from an old connection count too.
            device.updateLastReachableUtc();
            checkGattStatue(status);
            Log.i("TestData", "onConnectionStateChange");
            if (gatt != device.gatt) return;
			// A drop while not authorized, or while a config is still Connecting or Setting, fails
			// the config; the Successed branch only broadcasts Successed again.
			if(newState==BluetoothGatt.STATE_DISCONNECTED)
				if(device.connStatus()!=ConnStatus.AuthorSuccess||device.configStatus()== ConfigStatus.Setting
						||device.configStatus()==ConfigStatus.Connecting)
				{if(device.configStatus()==ConfigStatus.Successed)
					device.setConfigStatus(ConfigStatus.Successed);
				else
				{device.setConfigStatus(ConfigStatus.Failed);
				// Disconnects the gatt itself. The code below then schedules doDisconnect to close
				// it and clear the references.
				gatt.disconnect();
				}
				}

            Log.i("TestData", "Connection status changed(" + status + "): " + newState);
            // Only GATT_SUCCESS maps newState to connStatus. Any other status drops the
            // link unless connStatus is already Disconnected.
            if (status == BluetoothGatt.GATT_SUCCESS)
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        device.setConnStatus(ConnStatus.Connecting);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        device.setConnStatus(ConnStatus.Connected);
                        // Arms mTimeOut. If services are not discovered within 3 s, a config in
                        // progress fails and the link is closed.
                        device.mHandler.postDelayed(device.mTimeOut, 1000 * 3);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        // doDisconnect runs 500 ms later to close and null gatt; Disconnected is
                        // broadcast now.
                        device.disconnect();
                        device.setConnStatus(ConnStatus.Disconnected);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTING:
                        device.disconnect();
                        break;

                    // Any other state value returns here, before the discovery step.
                    default:
                        return;
                }
            else if (device.connStatus() != ConnStatus.Disconnected)
                device.disconnect();

            // Discovery is posted to the main looper and runs only if the status is still
            // Connected, so a drop between posting and running skips it.
            device.mHandler.post(() -> {
                if(device.connStatus()==ConnStatus.Connected){
                    if (!gatt.discoverServices()) {
                        Log.i("TestData", "Discover failed, maybe do directly...");
                        // When discoverServices refuses to start, discovery handling runs at once
                        // on the services the gatt already lists, passing on the connection
                        // status.
                        onServicesDiscovered(gatt, status);
                    } else Log.i("TestData", "Start discover services: " + device.leDev);
                }
            });
        }

		@Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            checkGattStatue(status);
            Log.i("TestData", Thread.currentThread().getName());
            Log.i("TestData", "onServicesDiscovered");
            if (gatt != device.gatt) return;
            // Cancels the 3-second timeout armed when the link came up.
            device.mHandler.removeCallbacks(device.mTimeOut);
            device.updateLastReachableUtc();
            Log.i(TAG, "ServicesDiscovered:" + status);

            // The IO port gets notifications and becomes lePort; every descriptor of every other
            // characteristic is queued for reading. The list is cleared first, so a second
            // discovery restarts the search from scratch.
            synchronized (pendingReadedDescs) {
                pendingReadedDescs.clear();
                AtomicLong tAt = new AtomicLong(System.currentTimeMillis());
                for (BluetoothGattService svc : gatt.getServices()) {
                    for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                        if (c.getUuid().equals(Short2UUID(device.lePortChar))) {
                            Log.i(TAG, "Found IOPort Char: " + c);
                            gatt.setCharacteristicNotification(c, true);
                            device.lePort = new LeChar(c);
                        } else
                            for (BluetoothGattDescriptor d : c.getDescriptors())
                                pendingReadedDescs.add(d);
                    }
                }
            }
			// With a beacon to write, the descriptors are read to find the UUID and major/minor
			// characteristics, and the task starts after that. Without one, the current task is
			// told at once whether an IO port exists.
			if(device.beacon!=null)
             checkPendingReadingDescs();
			else
			{
				PendingTask pt = device.mPendingTask;
				if(pt!=null)
					pt.foundIOPort(device.lePort!=null);
			}
        }
		private void checkPendingReadingDescs()
		{
			// Reads the head of the list without removing it. onDescriptorRead removes it and
			// calls back here, so only one read is in flight at a time, and the chain stops when
			// the list is empty or gatt is gone.
			TaskPool.DefTaskPool().PushTask(() -> {
				// reads the next descriptor that is still waiting to be read
				synchronized (pendingReadedDescs) {
					if (!pendingReadedDescs.isEmpty() && device.gatt != null)
						device.gatt.readDescriptor(pendingReadedDescs.get(0));
				}
			});
		}
		@Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            checkGattStatue(status);
            Log.i("TestData", "onCharacteristicRead");
            if (gatt != device.gatt) return;
            // Reads only refresh reachability; no task reacts to them.
            device.updateLastReachableUtc();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            checkGattStatue(status);
		Log.i("TestData","onCharacteristicWrite==="+status);
            if (gatt != device.gatt) return;
            device.updateLastReachableUtc();

            PendingTask pt = device.mPendingTask;
             if (gatt == device.gatt) {
            // Completion of the UUID write. FristMmCharPendingtask answers by writing major/minor;
            // the base hook does nothing.
            if (device.uuidChar != null && device.uuidChar.c.getUuid().equals(characteristic.getUuid())) {
                Log.i("TestData", "Written UUID characteristic: " + (Hex.encodeHexStr(device.uuidChar.getChar().getValue())));
                if (pt != null)
                pt.foundMajorMinor(true);
            }
            else if (device.majorMinorChar != null && characteristic.getUuid().equals(device.majorMinorChar.getChar().getUuid()))
            {
                Log.i("TestData", "Written Major&Minor characteristic: " + (Hex.encodeHexStr(device.majorMinorChar.getChar().getValue())));
							// 1000 ms after a major/minor write, the random task pool finishes setup
							// only for a device that is not isTwo and is still Connected.
							TaskPool.DefRandTaskPool().PushTask(() -> {
								if (!device.isTwo && device.connStatus() == ConnStatus.Connected) {
									device.setConnStatus(ConnStatus.AuthorSuccess);
									device.setConfigStatus(ConfigStatus.Successed);
									device.disconnect();
								}
							}, 1000);
            } else if (device.lePort != null && characteristic.getUuid().equals(device.lePort.getChar().getUuid())) {
                // For isTwo devices the IO port write does not authorise here. The isTwo block
                // below advances the task or the queues after any branch. Without isTwo, an
                // AuthorFail set by a failure reply stays, and when a reply has already cleared
                // the task the queues go on.
                if (!device.isTwo){
					if (device.connStatus() != ConnStatus.AuthorFail)
						device.setConnStatus(ConnStatus.AuthorSuccess);
					if (pt != null)
                pt.writtenChar();
					else
						device.checkQueues();}
            }
            // With isTwo, every write completion on the current gatt, on any characteristic, calls
            // the task's writtenChar, or checkQueues when no task is current. For example,
            // UuidPendingTask's completion clears itself and the queue moves on to
            // MmCharPendingtask.
            if(device.isTwo){
				if (pt != null){
					Log.i("TestData", "pt!=null");
					pt.writtenChar();
				}
				else {
					Log.i("TestData", "checkQueues");
					device.checkQueues();
				}
            }}
                }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (gatt != device.gatt) return;
            byte[] value=characteristic.getValue();
            // While isEncrypt, any 8-byte notification is taken as the device's password and
            // compared as hex with password's default-charset bytes. A match authorizes; a
            // mismatch fails the run, empties the queue and shows a toast. The same value still
            // goes on to the frame parsing below.
            if(device.isEncrypt&&value.length==8)
            {
                if(Hex.encodeHexStr(value).equals(Hex.encodeHexStr(device.password.getBytes())))
                    {device.setConnStatus(ConnStatus.AuthorSuccess);
                    device.setConfigStatus(ConfigStatus.Connecting);}
                else
                    {
                        device.isQualified = false;
                        device.setConnStatus(ConnStatus.AuthorFail);
                        device.setConfigStatus(ConfigStatus.Failed);
                        UiUtil.Toast("密码错误",false);
                        device.mPendingTask=null;
                        device.mTaskQueues.clearPendingTask();
                }
            }
          // Frames need a marker byte and at least one byte after it.
          if (value != null && value.length >= 2)
          {
			  int rIdx = value[0] & 0xFF;
			  // The parse branch below takes first bytes 0xE0 to 0xFF, the marks that written
			  // packets carry: 0xF0 (last packet, index 0) is parsed, while 0x10 is not.
			  if ((rIdx & 0xF0) != 0xF0 && (rIdx & 0xE0) != 0xE0) {
				  if ((rIdx & 0xF0) == 0xF1)
					  System.arraycopy(device.moreInfo, 19 * device.cuts, value, 1, 19);
			  }
			  else {
			  // The frame is parsed from offset 1, after the marker. isValid decides whether it is
			  // understood at all, and this code treats isValid2 as the success flag.
			  AnalysisBackData backData = new AnalysisBackData(value, 1);//返回设备数据的分析(设备返回信息)
			  if (backData.isValid()) {
				  int type = backData.getCurrBcTpye();
				  if (backData.isValid2()) {
					  switch (type) {
						  case SysConfig.OTHERSINFOCODE:
							  Log.i(TAG, "其他信息");
							  break;

						  case SysConfig.VENDORDATACODE:
							  Log.i(TAG, "厂商数据");
							  break;

						  case SysConfig.UPDATENAMECODE:
							  // A null newName, when no name step was sent in this object's life,
							  // leaves the local name unchanged.
							  if(device.newName!=null)
                                device.SetName(device.newName);
							  Log.i("修改名称成功", "厂商数据");
							  break;

						  case SysConfig.CHANGEPASSWORDCODE:
							  Log.i("TestData", "修改密码成功");
							  break;

						  case SysConfig.ACCREDITCODE:
							  Log.i("TestData", "授权成功");
							  // Authorization success lets updateCurrPendingTask start the
							  // following tasks at once.
							  device.setConnStatus(ConnStatus.AuthorSuccess);
							  device.setConfigStatus(ConfigStatus.Setting);
							  break;

						  default:
							  break;
					  }
				  } else {
					  switch (type) {
						  case SysConfig.VENDORDATACODE:
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;
						  case SysConfig.UPDATENAMECODE:
							  Log.i("TestData", "修改名字失败");
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  case SysConfig.CHANGEPASSWORDCODE:
							  Log.i("TestData", "修改密码失败");
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  case SysConfig.ACCREDITCODE:
							  Log.i("TestData", "授权失败");
							  device.setConnStatus(ConnStatus.AuthorFail);
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  case SysConfig.REQUESTINFOCODE:
							  Log.i("TestData", "请求信息失败");
							  device.setConfigStatus(ConfigStatus.Failed);
							  break;

						  default:
							  break;
					  }
					  // Every failure reply ends with config Failed, whatever its type, including
					  // types with no case; as on a password mismatch, the queue is cleared so
					  // nothing more is written and the config ends Failed.
					  device.setConfigStatus(ConfigStatus.Failed);
					  device.setConnStatus(ConnStatus.AuthorFail);
					  device.mTaskQueues.clearPendingTask();
				  }
				  // Any parsed reply drops the current task, so the next isTwo write completion
				  // goes to checkQueues instead of to a task's writtenChar.
				  if (device.mPendingTask!=null)device.mPendingTask=null;
			  }
			  else
				  Log.w(TAG, "this callback info is invalid");
			  }
          }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
		Log.i("TestData","onDescriptorRead");
            checkGattStatue(status);
            device.updateLastReachableUtc();
            final BluetoothGattCharacteristic c = descriptor.getCharacteristic();
            Log.i("TestData", "Read Descriptor: " + descriptor + ", value: " + (descriptor.getValue() != null ? Hex.encodeHexStr(descriptor.getValue()) : null));
            if (gatt != device.gatt) return;
            // The rest runs on the main looper, one step at a time alongside the other posted
            // discovery and disconnect steps.
            device.mHandler.post(() -> {
                synchronized (pendingReadedDescs
                        ) {
                    pendingReadedDescs.remove(descriptor);
                }
                    // ready records whether both characteristics were already known before this
                    // read, so the start below fires only once.
                    boolean ready = device.majorMinorChar != null && device.uuidChar != null;
                    if (descriptor.getValue() != null) {
                        // The value is read as text in the platform default charset and
                        // lower-cased. A description holding both beacon and uuid marks the UUID
                        // characteristic; one holding major and minor marks the major/minor one.
                        // Each is taken only the first time.
                        String desc = new String(descriptor.getValue()).toLowerCase();
                        Log.i("TestData",desc);
                        if ( device.uuidChar == null || device.majorMinorChar == null) {
                            if (device.uuidChar == null && desc.contains("beacon") && desc.contains("uuid"))
                                device.uuidChar = new LeChar(c);
                            else if (device.majorMinorChar == null && desc.contains("minor") && desc.contains("major")) {
                                Log.i("TestData", "minor、major");

                                device.majorMinorChar = new LeChar(c);
                            }
                        }
                    }
                    // pt is read now, so the step 1000 ms later starts the task current at this
                    // read; a null task does nothing. Only the read that finds the second of the
                    // two characteristics starts it.
                    if (!ready && device.majorMinorChar != null && device.uuidChar != null) {
                        Log.i(TAG, "All Char(UUID, Major&Minor) founded, device is ready!!!");
                        PendingTask pt = device.mPendingTask;
                        device.mHandler.postDelayed(() -> {
                            if (pt != null)
                                pt.foundIOPort(true);
                        }, 1000);
                    }
                    // Reads the next pending descriptor whether or not this one matched, which
                    // keeps the chain going until the list is empty.
                    checkPendingReadingDescs();
            });
        }
		@Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // Descriptor writes are only checked for the status that raises the toast.
            checkGattStatue(status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

            checkGattStatue(status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            checkGattStatue(status);
            // An rssi read on the current link updates rssi and reachability and notifies
            // listeners.
            if (gatt != device.gatt)
				return;
					device.updateRssi(rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            checkGattStatue(status);
        }
    };

    /**
     * Sends the password to the device's IO port to authorize the tasks that follow.
     */
    class AuthorityPendingTask extends PendingTask {
        /**
         * buf writes into msg from offset 0. msg holds the whole message, and start sends it in
         * 20-byte packets.
         */
        BufProcessor buf;
        byte[] msg = new byte[64];
        private byte[] utf8Bytes;
        int cuts = 0;

        public AuthorityPendingTask(String password) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;

            if (password != null) {
                // A null password leaves utf8Bytes null, and start needs it to build the message.
                this.utf8Bytes = Util.trancUtf8(password, 22);
            } else
                Log.w(TAG, "Cannot config a device with null newName! " + LeDevice.this.leDev);

        }

        @Override
        public void foundIOPort(boolean isFound) {
            // Starts only while this is still the current task and an IO port exists; otherwise
            // the queue moves on to the next task.
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                start();
            } else {
                checkQueues();
            }
        }

        int sendIdx = 0;

        @Override
        public void writtenChar() {
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                // Example with cuts 2: the first completion moves sendIdx to 1 and sends the
                // second packet; the second finds 1 + 1 = 2, not below cuts, and calls
                // checkQueues. A completion for a task that is no longer current is ignored.
                if (sendIdx + 1 < cuts) {
                    sendIdx++;
                    start();
                } else {
                    checkQueues();
                }
            }
        }

        @Override
        public void start() {
            Log.i("TestData", "Start AuthorityPendingTask " + LeDevice.this.leDev);
            // Each packet sets config Connecting again; the authorization reply moves it to
            // Setting.
            setConfigStatus(DeviceLsnr.ConfigStatus.Connecting);
            if (lePort != null) {
                lePort.reqWrite.set(true);
            }
            if (lePort != null) {
                /* the message is built once, before the first packet */
                if (cuts == 0) {
                    buf.Put((short) 0);
                    buf.Put((short) 0x8000);
                    buf.Put((short) SysConfig.ACCREDITCODE);
                    buf.Put((byte) 0x6);

                    // The length byte counts the two bytes after it plus the password, so 8
                    // password bytes give 10.
                    buf.Put((byte) (utf8Bytes.length + 2));
                    buf.Put((byte) 0x91);
                    buf.Put((byte) 0x02);
                    buf.Put(utf8Bytes);

                    // number of packets needed for the message
                    cuts = (buf.WritePos() + 18 - 1) / 18;
                    // Rounding up by 18: WritePos 18 gives cuts (18 + 17) / 18 = 1, and WritePos
                    // 19 gives 2.
                    sendIdx = 0;
                    if (cuts == 0) {
                        Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                        setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                        return;
                    }
                }
                byte newVal[] = new byte[20];
                /**
                 * high nibble marks the last packet (0xF) or one more to come (0xE), low nibble is the packet index
                 */
                newVal[0] = (byte) ((cuts == sendIdx + 1 ? 0xF0 : 0xE0) | (sendIdx & 0xf));
                // Each packet carries one marker byte and then 19 message bytes from offset 19 *
                // sendIdx. With cuts 2 the markers are 0xE0 and 0xF1 and the slices start at 0 and
                // 19. Slices up to sendIdx 2, ending at byte 57, fit inside the 64-byte msg.
                System.arraycopy(msg, 19 * sendIdx, newVal, 1, 19);
                Log.i(TAG, "Start write ioPort(" + sendIdx + "/" + cuts + "): " + Hex.encodeHexStr(newVal) + ", dev: " + LeDevice.this.leDev);
                lePort.getChar().setValue(newVal);
                Log.i("TestData", "gatt==" + gatt + "'");
                Log.i("TestData", "count == " + Hex.encodeHexStr(newVal));
                // started records whether the platform accepted the write. The completion arrives
                // in onCharacteristicWrite, which drives writtenChar.
                lePort.started.set(gatt.writeCharacteristic(lePort.getChar()));
            }
        }

        @Override
        public void end(boolean isSucc) {
            // Marks isDone; a failure is only logged.
            this.isDone.set(true);
            if (!isSucc) {
                Log.w(TAG, "Failed update name! " + LeDevice.this.leDev);
            }
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
        }
    }

    /**
     * Sends a fixed read request through the IO port. For an encrypted device, the 8-byte reply is
     * compared with password in onCharacteristicChanged, which authorizes or fails the run.
     */
    class ReadPassword extends PendingTask {
        BufProcessor buf;
        byte[] msg = new byte[64];
        int cuts = 0;

        public ReadPassword() {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;
        }

        @Override
        public void foundIOPort(boolean isFound) {
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                start();
            } else {
                checkQueues();
            }
        }

        /**
         * Fixed 17-byte payload, sent after a byte holding its length.
         */
        byte[] utf8Bytes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 6, 7};

        int sendIdx = 0;

        @Override
        public void writtenChar() {
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                if (sendIdx + 1 < cuts) {
                    sendIdx++;
                    start();
                } else {
                    checkQueues();
                }
            }
        }

        @Override
        public void start() {
            Log.i("TestData", "Start read password! " + LeDevice.this.leDev);
            setConfigStatus(DeviceLsnr.ConfigStatus.Connecting);
            if (lePort != null) {
                lePort.reqWrite.set(true);
            }
            if (lePort != null) {
                // startDo resets the port's success and done flags and marks a write as requested
                // and started before the real write result replaces started.
                lePort.startDo();

                /* the message is built once, before the first packet */
                if (cuts == 0) {
                    buf.Put((short) 0);
                    buf.Put((short) 0x8000);
                    buf.Put((short) 0x0101);
                    buf.Put((byte) 0x6);

                    buf.Put((byte) (0x12));
                    buf.Put((byte) 0x90);
                    buf.Put((byte) 0x01);

                    buf.Put((byte) (utf8Bytes.length));
                    buf.Put(utf8Bytes);
                    // number of packets needed for the message
                    cuts = (buf.WritePos() + 18 - 1) / 18;
                    sendIdx = 0;
                    if (cuts == 0) {
                        Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                        return;
                    }
                }
                byte newVal[] = new byte[20];
                /**
                 * high nibble marks the last packet (0xF) or one more to come (0xE), low nibble is the packet index
                 */
                newVal[0] = (byte) ((cuts == sendIdx + 1 ? 0xF0 : 0xE0) | (sendIdx & 0xf));
                System.arraycopy(msg, 19 * sendIdx, newVal, 1, 19);
                Log.i("TestData", "Start write ioPort(" + sendIdx + "/" + cuts + "): " + Hex.encodeHexStr(newVal) + ", dev: " + LeDevice.this.leDev);
                lePort.getChar().setValue(newVal);
                // Notifications are switched on before each write so that the device's reply
                // reaches onCharacteristicChanged.
                gatt.setCharacteristicNotification(lePort.getChar(), true);
                Log.i("TestData", "Value==" + lePort.getChar().getStringValue(0));
                lePort.started.set((gatt.writeCharacteristic(lePort.getChar())));
            }
        }

        @Override
        public void end(boolean isSucc) {
        }

        @Override
        public void timeout() {
        }
    }

    /**
     * Writes the UUID and then, when that write completes, the major/minor block, both straight to
     * their characteristics without the IO port.
     */
    class FristMmCharPendingtask extends PendingTask {
        private BeaconConfig bc;

        public FristMmCharPendingtask(BeaconConfig bcs) {
            if (bcs != null) {
                this.bc = bcs;
            }
        }

        @Override
        public void foundIOPort(boolean isFound) {
            // Discovery starts it only for devices that are not isTwo.
            if (isTwo == false) {
                start();
            } else {
                return;
            }
        }

        @Override
        public void foundMajorMinor(boolean isFound) {
            // Reached from the UUID write completion; nothing is sent when the major/minor
            // characteristic was not found.
            if (majorMinorChar != null) {
                Log.i("TestData", "Start write major & minor: " + bc.major + "/" + bc.minor + ", brPower & gap & txPower: " + bc.Power + "/" + bc.gap + "/" + bc.txPower + ", dev: " + LeDevice.this.leDev);
                byte[] newVal = new byte[20];
                BufProcessor buf = new BufProcessor(newVal, 0);
                buf.Put((short) bc.major);
                buf.Put((short) bc.minor);
                // The byte after minor is 2 for isTwo and 1 otherwise, followed by Power and gap.
                buf.Put((byte) (isTwo ? 2 : 1));
                buf.Put((byte) (bc.Power));
                buf.Put((short) bc.gap);

                // A fresh random key goes into the block as it is. major and minor are then
                // repeated, XORed with the key's bytes swapped: key 0x1234 becomes 0x3412, so
                // major 0x0001 is sent again as 0x3413.
                short xorKey = (short) (new Random().nextInt());
                buf.Put(xorKey);
                xorKey = (short) ((((xorKey) >> 8) & 0xff) | (((xorKey) << 8) & 0xff00));
                buf.Put((short) (bc.major ^ xorKey));
                buf.Put((short) (bc.minor ^ xorKey));
                buf.Put((byte) (bc.txPower));

                majorMinorChar.getChar().setValue(newVal);
                Log.i("TestData", Hex.encodeHexStr(newVal));
                gatt.writeCharacteristic(majorMinorChar.getChar());
            }
        }

        @Override
        public void writtenChar() {
            if (mPendingTask != null) {
                mPendingTask = null;
            }
            checkQueues();
        }

        @Override
        public void start() {
            Log.i("TestData", "start config beacon information");
            if (uuidChar != null) {
                // The UUID value is 18 bytes: the 16 UUID bytes followed by two zero bytes.
                byte[] uuidnewVal = new byte[18];
                System.arraycopy(bc.uuid.toBytes(), 0, uuidnewVal, 0, 16);
                uuidChar.getChar().setValue(uuidnewVal);
                gatt.writeCharacteristic(uuidChar.getChar());
            }
        }

        @Override
        public void end(boolean isSucc) {
            // Sets Successed whatever isSucc says.
            setConfigStatus(DeviceLsnr.ConfigStatus.Successed);
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
        }
    }

    /**
     * isTwo counterpart of the major/minor write, with the same block layout.
     * updateCurrPendingTask starts it once the device is authorized, and its write completion
     * calls writtenChar, which ends the task and moves the queue on.
     */
    class MmCharPendingtask extends PendingTask {
        private BeaconConfig bc;

        public MmCharPendingtask(BeaconConfig bcs) {
            if (bcs != null) {
                this.bc = bcs;
            }
        }

        @Override
        public void foundIOPort(boolean isFound) {
            // With isTwo, discovery does not start it; it waits for updateCurrPendingTask.
            if (isTwo == false) {
                start();
            } else {
                return;
            }
        }

        @Override
        public void writtenChar() {
            if (mPendingTask != null) {
                mPendingTask = null;
            }
            checkQueues();
        }

        @Override
        public void start() {
            Log.i("TestData", "start config beacon information");
            if (majorMinorChar != null) {
                majorMinorChar.startDo();
                Log.i("TestData", "Start write major & minor: " + bc.major + "/" + bc.minor + ", brPower & gap & txPower: " + bc.Power + "/" + bc.gap + "/" + bc.txPower + ", dev: " + LeDevice.this.leDev);
                byte[] newVal = new byte[20];
                BufProcessor buf = new BufProcessor(newVal, 0);
                buf.Put((short) bc.major);
                buf.Put((short) bc.minor);
                buf.Put((byte) (isTwo ? 2 : 1));
                buf.Put((byte) (bc.Power));
                buf.Put((short) bc.gap);

                short xorKey = (short) (new Random().nextInt());
                buf.Put(xorKey);
                xorKey = (short) ((((xorKey) >> 8) & 0xff) | (((xorKey) << 8) & 0xff00));
                buf.Put((short) (bc.major ^ xorKey));
                buf.Put((short) (bc.minor ^ xorKey));
                buf.Put((byte) (bc.txPower));

                majorMinorChar.getChar().setValue(newVal);
                Log.i("TestData", Hex.encodeHexStr(newVal));
                // started holds whether the platform accepted the write; the completion then
                // reaches writtenChar through the isTwo path.
                majorMinorChar.started.set(gatt.writeCharacteristic(majorMinorChar.getChar()));
            }
        }

        @Override
        public void end(boolean isSucc) {
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
        }
    }

    /**
     * Sends a raw byte value through the IO port, as an address change or as vendor data depending
     * on type.
     */
    class ChangeMacAndVendor extends PendingTask {
        BufProcessor buf;
        byte[] msg = new byte[64];
        int cuts = 0;
        byte[] utf8Bytes;
        String type = null;

        public ChangeMacAndVendor(byte[] info, String type) {
            this.buf = new BufProcessor(msg, 0);
            utf8Bytes = info;
            cuts = sendIdx = 0;
            this.type = type;
        }

        boolean IOPortExist = false;
        boolean IOPortChecked = false;

        @Override
        public void foundIOPort(boolean isFound) {
            // Records the discovery result. Without an IO port the task is dropped when current,
            // or only ended otherwise, and nothing is sent.
            IOPortChecked = true;
            IOPortExist = isFound;
            if (!IOPortExist) {
                Log.i(TAG, "IOPort not exist! " + LeDevice.this.leDev);
                if (this == mPendingTask)
                    pendingTaskFinished(false);
                else
                    end(false);
                return;
            } else
                start();
        }

        int sendIdx = 0;

        @Override
        public void writtenChar() {
            if (lePort != null && this == mPendingTask) {
                if (sendIdx + 1 < cuts) {
                    sendIdx++;
                    start();
                } else {
                    checkQueues();
                }
            }
        }

        @Override
        public void start() {
            Log.i("TestData", "Start change Address or vendor! " + LeDevice.this.leDev);
            // Each packet sets config Setting again.
            setConfigStatus(DeviceLsnr.ConfigStatus.Setting);
            Log.i("TestData", "lePort" + (lePort == null ? "true" : "false"));
            if (lePort != null) {
                // The builders act only while cuts is 0, so the message is built on the first
                // packet and later packets reuse msg.
                switch (type) {
                    case "changemacadress":
                        configMacAddressData();
                        break;
                    case "changevendorinfo":
                        configVendorData();
                        break;
                    default:
                        break;
                }
                byte newVal[] = new byte[20];
                newVal[0] = (byte) ((cuts == sendIdx + 1 ? 0xF0 : 0xE0) | (sendIdx & 0xf));
                System.arraycopy(msg, 19 * sendIdx, newVal, 1, 19);
                Log.i("TestData", "Start write ioPort(" + sendIdx + "/" + cuts + "): " + Hex.encodeHexStr(newVal) + ", dev: " + LeDevice.this.leDev);
                lePort.getChar().setValue(newVal);
                gatt.setCharacteristicNotification(lePort.getChar(), true);
                lePort.started.set((gatt.writeCharacteristic(lePort.getChar())));
            }
        }

        private void configMacAddressData() {
            if (cuts == 0) {
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) SysConfig.MACADDRESSCODE);
                buf.Put((byte) 0x6);

                // The length counts the two fixed bytes after it plus the data, so 6 address bytes
                // give 8.
                buf.Put((byte) (utf8Bytes.length + 2));
                buf.Put((byte) 0x96);
                buf.Put((byte) 0x00);
                buf.Put(utf8Bytes);

                cuts = (buf.WritePos() + 18 - 1) / 18;
                sendIdx = 0;
                if (cuts == 0) {
                    Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                    return;
                }
            }
        }

        private void configVendorData() {
            if (cuts == 0) {
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) SysConfig.VENDORDATACODE);
                buf.Put((byte) 0x6);

                // The vendor length counts three fixed bytes plus the data, so 10 data bytes give
                // 13.
                buf.Put((byte) (utf8Bytes.length + 3));
                buf.Put((byte) 0x92);
                buf.Put((byte) 0x00);
                buf.Put((byte) 0x08);
                buf.Put(utf8Bytes);

                cuts = (buf.WritePos() + 18 - 1) / 18;
                sendIdx = 0;
                if (cuts == 0) {
                    Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                    setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                    return;
                }
            }
        }

        @Override
        public void end(boolean isSucc) {
            this.isDone.set(true);
            if (!isSucc) {
                Log.w(TAG, "Failed update name! " + LeDevice.this.leDev);
            } else {
                Log.i(TAG, "Succeed update name! " + LeDevice.this.leDev);
            }
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
            // A timeout fails the config.
            setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
        }
    }

    /**
     * Handles name, password, vendor and broadcast-gap changes through the IO port. type picks the
     * builder, and the constructor used decides whether info, mNumber or the combined password
     * bytes feed it.
     */
    class ChangeInfoPendingTask extends PendingTask {
        BufProcessor buf;
        byte[] msg = new byte[64];
        int cuts = 0;
        String type;
        String info;
        long mNumber;
        byte[] utf8Bytes;
        boolean isReset = false;

        public ChangeInfoPendingTask(String infomation, String type) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;
            this.info = infomation;
            this.type = type;
            isReset = false;
            // A password is taken with limit 16 and other text with limit 22; a null info leaves
            // utf8Bytes null.
            if ("changepassword".equals(type)) {
                utf8Bytes = Util.trancUtf8(infomation, 16);
            } else if (infomation != null)
                utf8Bytes = Util.trancUtf8(infomation, 22);
            else
                Log.w(TAG, "information can't empty");
        }

        /**
         * Numeric form, used for the broadcastgap change; only mNumber feeds the message.
         */
        public ChangeInfoPendingTask(long number, String type) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;
            this.type = type;
            isReset = false;
            this.mNumber = number;
        }

        public ChangeInfoPendingTask(String oldInfo, String newInfo, String type, boolean isReset) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;
            this.type = type;
            this.isReset = isReset;
            byte[] oldData = Util.trancUtf8(oldInfo, 16);
            byte[] newData;
            // isReset sends eight zero bytes as the new password, whatever newInfo holds.
            if (isReset == true) {
                byte number[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                newData = number;
            } else {
                newData = Util.trancUtf8(newInfo, 16);
            }
            // utf8Bytes holds the old password bytes followed by the new ones; with "12345678" as
            // both, 8 + 8 = 16 bytes.
            utf8Bytes = Arrays.copyOf(oldData, newData.length + oldData.length);
            System.arraycopy(newData, 0, utf8Bytes, oldData.length, newData.length);
            Log.i("TestData", "length ==" + utf8Bytes.length);
        }

        boolean IOPortExist = false;
        boolean IOPortChecked = false;

        @Override
        public void foundIOPort(boolean isFound) {
            IOPortChecked = true;
            IOPortExist = isFound;
            // Without an IO port the task is dropped when current, or only ended otherwise, and
            // nothing is sent.
            if (!IOPortExist) {
                Log.i(TAG, "IOPort not exist! " + LeDevice.this.leDev);
                if (this == mPendingTask)
                    pendingTaskFinished(false);
                else
                    end(false);
                return;
            } else
                start();
        }

        int sendIdx = 0;

        @Override
        public void writtenChar() {
            if (lePort != null && this == mPendingTask) {
                if (sendIdx + 1 < cuts) {
                    sendIdx++;
                    start();
                } else {
                    checkQueues();
                }
            }
        }

        @Override
        public void start() {
            Log.i("TestData", "Start name beaconConfig! " + LeDevice.this.leDev);
            // Each packet sets config Setting again; a failure reply later sets Failed.
            setConfigStatus(DeviceLsnr.ConfigStatus.Setting);
            Log.i("TestData", "lePort" + (lePort == null ? "true" : "false"));
            if (lePort != null) {
                switch (type) {
                    case "updatename":
                        updateName();
                        // Recorded so that a successful UPDATENAMECODE reply can apply the name
                        // locally.
                        newName = info;
                        break;
                    case "changepassword":
                        changePassword();
                        break;
                    case "changevendorinfo":
                        configVendorData();
                        break;
                    case "broadcastgap":
                        changeOtherInfo();
                        break;
                    default:
                        break;
                }
                byte newVal[] = new byte[20];
                newVal[0] = (byte) ((cuts == sendIdx + 1 ? 0xF0 : 0xE0) | (sendIdx & 0xf));
                System.arraycopy(msg, 19 * sendIdx, newVal, 1, 19);
                Log.i("TestData", "Start write ioPort(" + sendIdx + "/" + cuts + "): " + Hex.encodeHexStr(newVal) + ", dev: " + LeDevice.this.leDev);
                lePort.getChar().setValue(newVal);
                gatt.setCharacteristicNotification(lePort.getChar(), true);
                lePort.started.set((gatt.writeCharacteristic(lePort.getChar())));
            }
        }

        private void changePassword() {
            if (cuts == 0) {
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) SysConfig.CHANGEPASSWORDCODE);
                buf.Put((byte) 0x6);

                // The length counts the two fixed bytes plus the old and new password, so 8 + 8
                // bytes give 18.
                buf.Put((byte) (utf8Bytes.length + 2));
                buf.Put((byte) (0x90));
                buf.Put((byte) 0x00);
                buf.Put(utf8Bytes);

                // number of packets needed for the message
                cuts = (buf.WritePos() + 18 - 1) / 18;
                sendIdx = 0;
                if (cuts == 0) {
                    Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                    setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                    return;
                }
            }
        }

        private void configVendorData() {
            if (cuts == 0) {
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) SysConfig.VENDORDATACODE);
                buf.Put((byte) 0x6);

                // Same layout as ChangeMacAndVendor's vendor message: three fixed bytes plus the
                // data.
                buf.Put((byte) (utf8Bytes.length + 3));
                buf.Put((byte) 0x92);
                buf.Put((byte) 0x00);
                buf.Put((byte) 0x08);
                buf.Put(utf8Bytes);

                cuts = (buf.WritePos() + 18 - 1) / 18;
                sendIdx = 0;
                if (cuts == 0) {
                    Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                    setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                    return;
                }
            }
        }

        private void updateName() {
            if (cuts == 0) {
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) SysConfig.UPDATENAMECODE);
                buf.Put((byte) 0x6);

                // The length counts two fixed bytes, the name-length byte and the name, so a
                // 5-byte name gives 8.
                buf.Put((byte) (utf8Bytes.length + 3));
                buf.Put((byte) 0x10);
                buf.Put((byte) 0x00);
                buf.Put((byte) utf8Bytes.length);
                buf.Put(utf8Bytes);

                // number of packets needed for the message
                cuts = (buf.WritePos() + 18 - 1) / 18;
                sendIdx = 0;
                if (cuts == 0) {
                    Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                    return;
                }
            }
        }

        private void changeOtherInfo() {
            if (cuts == 0) {
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) SysConfig.OTHERSINFOCODE);
                buf.Put((byte) 0x6);

                // Fixed length 3, then only the low byte of mNumber: 100 is sent as 0x64 and 300
                // as 0x2C.
                buf.Put((byte) 0x03);
                buf.Put((byte) 0x98);
                buf.Put((byte) 0x00);
                buf.Put((byte) mNumber);


                // number of packets needed for the message
                cuts = (buf.WritePos() + 18 - 1) / 18;
                sendIdx = 0;
                if (cuts == 0) {
                    Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                    setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                    return;
                }
            }
        }

        @Override
        public void end(boolean isSucc) {
            this.isDone.set(true);
            if (!isSucc) {
                Log.w(TAG, "Failed update name! " + LeDevice.this.leDev);
            } else {
                Log.i(TAG, "Succeed update name! " + LeDevice.this.leDev);
            }
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
            // A timeout fails the config.
            setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
        }
    }

    /**
     * Name change for devices that are not isTwo. Its packets are smaller than those of the other
     * IO-port steps: 18 bytes, one marker and 17 message bytes.
     */
    class UpdateNamePendingTask extends PendingTask {
        BufProcessor buf;
        byte[] msg = new byte[64];
        int cuts = 0;
        byte[] utf8Bytes;

        private UpdateNamePendingTask(String newName) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;

            // A null name leaves utf8Bytes null, and start needs it to build the message.
            if (newName != null)
                utf8Bytes = Util.trancUtf8(newName, 22);
        }

        @Override
        public void foundIOPort(boolean isFound) {
            // Starts only while current and an IO port exists; otherwise the queue moves on.
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                start();
            } else {
                checkQueues();
            }
        }

        int sendIdx = 0;

        @Override
        public void writtenChar() {
            // Without isTwo, the IO-port write completion calls this directly, so each completion
            // sends the next 17-byte slice until cuts is reached.
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                if (sendIdx + 1 < cuts) {
                    sendIdx++;
                    start();
                } else {
                    checkQueues();
                }
            }
        }

        @Override
        public void start() {
            Log.i("TestData", "Start name beaconConfig! " + LeDevice.this.leDev);
            if (lePort != null) {
                lePort.reqWrite.set(true);
            }
            if (lePort != null) {
                lePort.startDo();
                if (cuts == 0) {
                    buf.Put((short) 0);
                    buf.Put((short) 0x8000);
                    buf.Put((short) 0x1F90);
                    buf.Put((byte) 0x6);

                    buf.Put((byte) (utf8Bytes.length + 3));
                    buf.Put((byte) 0x10);
                    buf.Put((byte) 0x00);
                    buf.Put((byte) utf8Bytes.length);
                    buf.Put(utf8Bytes);

                    // Example: WritePos 20 gives cuts (20 + 16) / 17 = 2, sent as slices starting
                    // at 0 and 17.
                    cuts = (buf.WritePos() + 17 - 1) / 17;
                    sendIdx = 0;
                    if (cuts == 0) {
                        Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                        return;
                    }
                }
                byte newVal[] = new byte[18];
                newVal[0] = (byte) ((cuts == sendIdx + 1 ? 0xF0 : 0xE0) | (sendIdx & 0xf));
                System.arraycopy(msg, 17 * sendIdx, newVal, 1, 17);
                Log.i("TestData", "Start write ioPort(" + sendIdx + "/" + cuts + "): " + Hex.encodeHexStr(newVal) + ", dev: " + LeDevice.this.leDev);
                lePort.getChar().setValue(newVal);
                gatt.setCharacteristicNotification(lePort.getChar(), true);
                lePort.started.set((gatt.writeCharacteristic(lePort.getChar())));
            }
        }

        @Override
        public void end(boolean isSucc) {
        }

        @Override
        public void timeout() {
        }
    }

    /**
     * Writes the 16 UUID bytes plus two zero bytes to the UUID characteristic. With isTwo,
     * updateCurrPendingTask starts it after authorization.
     */
    class UuidPendingTask extends PendingTask {
        UniId mUUID;

        private UuidPendingTask(UniId uuid) {
            if (uuid != null)
                mUUID = uuid;
            else
                Log.i(TAG, "uuid can not is Empty");
        }

        @Override
        public void foundIOPort(boolean isFound) {
            // Discovery starts it only for devices that are not isTwo.
            if (isTwo == false) {
                start();
            } else
                return;
        }

        @Override
        public void start() {
            Log.i("TestData", "start config uuid");
            if (uuidChar != null) {
                uuidChar.startDo();
                byte[] newVal = new byte[18];
                System.arraycopy((mUUID.toBytes()), 0, newVal, 0, 16);
                uuidChar.getChar().setValue(newVal);
                uuidChar.started.set(gatt.writeCharacteristic(uuidChar.getChar()));
            }
        }

        @Override
        public void writtenChar() {
            // Any write completion ends it: the task clears itself and the queue moves to the next
            // step.
            if (mPendingTask != null) {
                mPendingTask = null;
            }
            checkQueues();
        }

        @Override
        public void end(boolean isSucc) {
            setConfigStatus(DeviceLsnr.ConfigStatus.Successed);
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
            // A timeout fails the config.
            setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
        }
    }

    /**
     * Ordered list of a run's steps with a read index; tasks stay in the list after being handed
     * out.
     */
    class TaskQueues {
        private LinkedList<PendingTask> mLinkedList;
        private int currPost = 0;

        public TaskQueues() {
            this.mLinkedList = new LinkedList<PendingTask>();
        }

        /**
         * Returns the task at currPost and advances it; returns null after the last task or once
         * the list is cleared. With three tasks, calls return tasks 0, 1 and 2, then null.
         */
        public PendingTask getNextTask() {
            if (this.mLinkedList == null) {
                return null;
            } else if (currPost >= this.mLinkedList.size()) {
                return null;
            } else {
                PendingTask task = this.mLinkedList.get(currPost);
                currPost += 1;
                return task;
            }
        }

        public boolean isEmpty() {
            return this.mLinkedList.isEmpty();
        }

        /**
         * Returns the second task (index 1) and sets currPost to 1, so the next getNextTask
         * returns that same task again. A list with fewer than two tasks fails the get.
         */
        public PendingTask getFirst() {
            if (this.mLinkedList != null) {
                currPost = 1;
                return this.mLinkedList.get(1);
            } else
                return null;
        }

        public void removeAllPendingTask() {
            this.mLinkedList.clear();
        }

        /**
         * Drops the list itself. Afterwards getNextTask returns null, so the next checkQueues ends
         * the run; addTask, isEmpty and removeAllPendingTask need a new TaskQueues.
         */
        public void clearPendingTask() {
            if (this.mLinkedList == null) {
                return;
            }
            if (this.mLinkedList.isEmpty()) {
                mLinkedList = null;
            } else {
                this.mLinkedList.clear();
                mLinkedList = null;
            }
        }

        public void addTask(PendingTask mTask) {
            this.mLinkedList.add(mTask);
        }

        /**
         * Rewinds the index so the same tasks are handed out again from the first.
         */
        public void reStartPendingTask() {
            currPost = 0;
        }
    }

    /**
     * Base of the config steps queued in TaskQueues; the gatt callbacks drive them through these hooks.
     */
    static class PendingTask {
        /**
         * The private constructor still lets the nested task classes extend it, since they share
         * this top-level class.
         */
        private PendingTask() {
        }

        /**
         * A counter shared by all subclasses gives each task a distinct taskId, starting at 0.
         */
        private static AtomicLong currId = new AtomicLong(0);
        public final long taskId = currId.getAndIncrement();
        public AtomicBoolean isDone = new AtomicBoolean(false);

        /**
         * Hooks default to doing nothing; a subclass overrides only those its callbacks reach.
         */
        public void foundUUID(boolean isFound) {
            return;
        }

        public void foundMajorMinor(boolean isFound) {
            return;
        }

        public void foundIOPort(boolean isFound) {
            return;
        }

        public void writtenChar() {

        }

        public void start() {
            return;
        }

        public void end(boolean isSucc) {
            return;
        }

        public void timeout() {
            return;
        }
    }

    /**
     * Wraps a gatt characteristic together with its write state.
     */
    static class LeChar {
        BluetoothGattCharacteristic c;
        /**
         * reqWrite marks that a write was asked for, and started whether the platform accepted it;
         * clear resets all four flags.
         */
        public AtomicBoolean reqWrite = new AtomicBoolean(false);
        public AtomicBoolean isSucc = new AtomicBoolean(false);
        public AtomicBoolean isDone = new AtomicBoolean(false);
        public AtomicBoolean started = new AtomicBoolean(false);

        public BluetoothGattCharacteristic getChar() {
            return c;
        }

        public void setChar(BluetoothGattCharacteristic c) {
            this.c = c;
        }

        public LeChar(BluetoothGattCharacteristic c) {
            if (c == null)
                throw new IllegalArgumentException("Please init LeChar with valid char: " + c);
            this.c = c;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (o instanceof LeChar) {
                // Two wrappers, or a wrapper and a raw characteristic, are equal when the
                // characteristic UUIDs match, so two characteristics that share a UUID compare
                // equal.
                return this.c.getUuid().equals(((LeChar) o).c.getUuid());
            } else if (o instanceof BluetoothGattCharacteristic) {
                return this.c.getUuid().equals(((BluetoothGattCharacteristic) o).getUuid());
            } else {
                return false;
            }
        }

        public void clear() {
            isSucc.set(false);
            isDone.set(false);
            started.set(false);
            reqWrite.set(false);
        }

        public boolean isDone() {
            // When no write was requested there is nothing to wait for, so it reports done.
            return reqWrite.get() ? isDone.get() : true;
        }

        /**
         * Marks a write as requested and started, and resets its outcome flags.
         */
        public void startDo() {
            isSucc.set(false);
            isDone.set(false);
            reqWrite.set(true);
            started.set(true);
        }
    }

    /**
     * Listener plumbing for IO-port message results: writtenIOPort reports success or failure to
     * each registered IOPortLsnr as a Response.
     */
    static class IOPort {
        private Msg msg = null;

        private IOPort() {
        }

        public void AsyncSend(Msg msg) {

        }

        public static class IOPortLsnr {

            public void MsgSended(Msg msg, Response rsp) {
            }

            public void MsgRecved(Msg msg, Response rsp) {
            }
        }

        public final BaseListenerList<IOPortLsnr> lsnr = new BaseListenerList<IOPortLsnr>();

        public void foundIOPort(boolean isFound) {
        }

        public void writtenIOPort(boolean isSucc) {
            if (!isSucc) {
                // Both branches report MsgSended with the current msg; only the Response code
                // differs.
                lsnr.broadcast((IOPortLsnr l) -> notifyMsgSentFail(isSucc, l));
            } else {
                lsnr.broadcast((IOPortLsnr l) -> notifyMsgSentOk(isSucc, l));
            }
        }

        final void notifyMsgSentFail(boolean isSucc, IOPortLsnr l) {
            l.MsgSended(msg, new Response(isSucc));
        }

        final void notifyMsgSentOk(boolean isSucc, IOPortLsnr l) {
            l.MsgSended(msg, new Response(isSucc));
        }
    }

    private static class Msg {
        private static AtomicLong currMsgId;
        public long msgId = currMsgId.incrementAndGet();
        public byte[] buff;
    }

    private static class Response {
        public static final int RSP_SUCC = 0;
        public static final int RSP_FAILED = 1;
        public int rspCode = 0;
        public String reason = "null";

        public Response(boolean isSucc) {
            // rspCode is 0 for success and 1 for failure.
            this.rspCode = isSucc ? RSP_SUCC : RSP_FAILED;
        }
    }

    /**
     * Callbacks with empty defaults; a listener overrides only what it needs and registers on
     * lsnrs.
     */
    public static class DeviceLsnr {
        public enum ConnStatus {
            Reachable,//Bt device can be scaned by this client(however not connecting yet)
            Connecting,//Bt device is connecting to this client
            Connected,//Bt device has connected to this client
            Disconnecting,//Bt device is disconnecting this client
            /**
             * Set by a successful authorization reply, by a matching password, by an IO-port write
             * completion without isTwo, or 1000 ms after a major/minor write without isTwo. In
             * this state updateCurrPendingTask starts tasks at once.
             */
            AuthorSuccess,//Success
            AuthorFail,//failed
            Disconnected,//Bt device has disconnected this client
            Unreachable//Bt device has been out of range
        }

        public enum ConfigStatus {
            Unselected,//Default status(status not selected by this client)
            /**
             * Only Selected or Failed devices accept a checkIsAccredit run.
             */
            Selected,
            Connecting,
            Setting,
            Successed,
            Failed
        }

        public void rssiChanged(LeDevice sender, double newRssi) {
        }

        public void ChangeName(LeDevice sender, String name) {
        }

        public void configStatusChanged(LeDevice sender,
                                        ConfigStatus newState) {
        }

        public void connStatusChanged(LeDevice sender, ConnStatus connStatus) {
        }
    }
}
