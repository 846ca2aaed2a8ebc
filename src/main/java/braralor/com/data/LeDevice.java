package braralor.com.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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

    BleScanner.BleDevice leDev;
    boolean isTwo;
    boolean isEncrypt;
    String password;
    boolean isQualified;
    byte moreInfo[] = new byte[64];

    // record of last reachable time
    private long lastReachableUtc = 0L;

    // set up the default status and signal strength of BLe device
    private DeviceLsnr.ConfigStatus configStatus = DeviceLsnr.ConfigStatus.Unselected;
    /**
     * -1000 stands for no signal; disconnect handling resets rssi to this value.
     */
    public double rssi = -1000f;
    private DeviceLsnr.ConnStatus connStatus = DeviceLsnr.ConnStatus.Unreachable;

    // current beacon values and the listeners notified of device changes
    private BeaconConfig currBeaconConfig = new BeaconConfig();
    public final BaseListenerList<DeviceLsnr> lsnrs = new BaseListenerList<DeviceLsnr>();


    /**
     * get status of BLE device ConfigStatus
     *
     * @return
     */
    public DeviceLsnr.ConfigStatus configStatus() {
        return configStatus;
    }

    public void setConfigStatus(final DeviceLsnr.ConfigStatus configStatus) {
        this.configStatus = configStatus;
        // Listeners are notified on every call, even when the status is unchanged.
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

    public void setConnStatus(final DeviceLsnr.ConnStatus connStatus) {
        this.connStatus = connStatus;
        lsnrs.broadcast((DeviceLsnr l) -> l.connStatusChanged(this, connStatus));
    }

    String newName;
    // get mac address
    public String GetAddrString() {
        return leDev.getAddress();
    }

    // Get and set name of BLE device
    private String mName = null;

    public String GetName() {
        // The scanned name is cached on its first non-null read and is no longer consulted after
        // SetName(); a null scanned name is read again on every call.
        if(mName == null)
            mName = leDev.getName();
        return mName;
    }

    public void SetName(String newName) {
        mName = newName;
        lsnrs.broadcast((DeviceLsnr l) -> l.ChangeName(this, mName));
    }

    /**
     * get current information of BLE device
     */
    public BeaconConfig GetCurrBeaconConfig() {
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
        currBeaconConfig.uuid = uuid;
        currBeaconConfig.major = major;
        currBeaconConfig.minor = minor;
        currBeaconConfig.txPower = txPower;
    }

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
        // An rssi of exactly 0 means no reading, and -1.0 marks the distance as unknown.
        if (rssi == 0) {
            return -1.0;
        }
        // ratio is the measured rssi over the calibrated txPower. With txPower = -59: rssi -50
        // gives ratio 0.847 and 0.847^10 ≈ 0.19; rssi -59 gives ratio 1 and 0.89976 + 0.111 ≈
        // 1.01; rssi -70 gives ratio 1.186 and about 3.46. A txPower of 0 makes the double
        // division infinite instead of throwing.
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
        // While connected the current time is reported, so a connected device never looks stale.
        return (this.connStatus() == DeviceLsnr.ConnStatus.Connected ?
                System.currentTimeMillis() : lastReachableUtc);
    }

    /**
     * get Status of BLE device(online or offline)
     *
     * @return
     */
    public boolean isOnline() {
        // A connected device is always online; otherwise the last rssi update must lie within 15 *
        // 1000 = 15000 ms.
        return (this.connStatus() == DeviceLsnr.ConnStatus.Connected ||
                System.currentTimeMillis() - lastReachableUtc <= 15 * 1000);
    }

    TaskQueues mTaskQueues;
    BluetoothGatt gatt;
    LeChar uuidChar;
    LeChar majorMinorChar;
    LeChar lePort;

    int cuts;
    /**
     * The task whose gatt writes are awaited; the write callback routes completions to it.
     */
    PendingTask mPendingTask = null;

    private AtomicBoolean isProcessingTask = new AtomicBoolean(false);
    BeaconConfig beacon = null;
    private static final int pendingTaskTimeout = 1000 * 10;
    /**
     * Main-looper handler for the delayed disconnect and the service-discovery timeout.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Fails a config still connecting or setting and disconnects; resets a finished config to Unselected.
     */
    private final Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            if (LeDevice.this.configStatus() == DeviceLsnr.ConfigStatus.Setting ||
                    LeDevice.this.configStatus() == DeviceLsnr.ConfigStatus.Connecting) {
                LeDevice.this.setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                LeDevice.this.disconnect();
            } else if (LeDevice.this.configStatus() == DeviceLsnr.ConfigStatus.Successed) {
                LeDevice.this.setConfigStatus(DeviceLsnr.ConfigStatus.Unselected);
            }
        }
    };

    short lePortChar = (short) 0x8007;

    @Override
    public int compareTo(Object o) {
        LeDevice dev;
        // This device sorts before null or any object that is not a LeDevice.
        if (o == null || !(o instanceof LeDevice))
            return -1;
        dev = (LeDevice) o;
        // Named devices sort before unnamed ones; otherwise the stronger (higher) rssi sorts
        // first. The int cast drops fractions, so -60.4 and -60.9 compare as equal.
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
        // Only the low 16 bits are used, so 0x1FFE1 and 0xFFE1 both give
        // 0000FFE1-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUUID & 0xffff));
    }

    public LeDevice(BleScanner.BleDevice leDev, double rssi) {
        if (leDev == null || leDev.lowDev == null)
            throw new IllegalArgumentException("Please init LeDevice with valid BleDevice: " + leDev);

        // No listener can be registered yet, so this broadcast reaches no one even though leDev is
        // still unset.
        setConnStatus(DeviceLsnr.ConnStatus.Reachable);
        this.leDev = leDev;
        // updateRssi() also stamps lastReachableUtc, so a new device counts as online for its
        // first 15 s.
        this.updateRssi(rssi);
    }

    /**
     * Starts a gatt connection unless one exists or is already connected or connecting.
     */
    private void CheckReady() {
        synchronized (this) {
            Log.i("TestData", "begin connect");
            // No second connection is opened while a gatt exists or the link is Connected or
            // Connecting; doConnect() checks gatt again on the main looper.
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
        // Only a Selected device, or a Failed one being retried, may be configured; any other
        // state returns without touching the queue.
        if (configStatus != DeviceLsnr.ConfigStatus.Selected && configStatus != DeviceLsnr.ConfigStatus.Failed) {
            Log.w(TAG, "Cannot config a device not Selected! " + leDev);
            return;
        } else {
            this.beacon = config;
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            this.password = password;
            mTaskQueues = new TaskQueues();
            mTaskQueues.removeAllPendingTask();
            // isTwo selects the flow with an authorization step and separate UUID and major/minor
            // writes; without it one FristMmCharPendingtask writes all beacon values and no
            // password is sent.
            if (isTwo == true) {
                if (isEncrypt == true) {
                    // Tasks run in insertion order, so the password read goes out before
                    // authorization.
                    mTaskQueues.addTask(new ReadPassword());
                    AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                    mTaskQueues.addTask(mPendTask);
                } else {
                    // With isEmtpy set only authorization is queued and the password is not
                    // rewritten.
                    if (isEmtpy == true) {
                        AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                        mTaskQueues.addTask(mPendTask);
                    } else {
                        AuthorityPendingTask mPendTask = new AuthorityPendingTask(password);
                        mTaskQueues.addTask(mPendTask);
                        boolean isReset = false;
                        // The same password is written back as old and new; for "00000000" isReset
                        // makes the new half eight zero bytes instead of the digit characters.
                        if (password.equals("00000000")) {
                            isReset = true;
                        }
                        mTaskQueues.addTask(new ChangeInfoPendingTask(password, password, "changepassword", isReset));
                    }
                }
            }
            // "beaconinfo" writes the beacon values; every other tag renames the device to info.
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
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            this.password = password;
            mTaskQueues = new TaskQueues();
            mTaskQueues.removeAllPendingTask();
            if (isTwo == true) {
                if (isEncrypt == true) {
                    mTaskQueues.addTask(new ReadPassword());
                }
                // A null password authorizes with "00000000", while this.password keeps the null
                // that was passed in.
                if (password == null)
                    password = "00000000";
                mTaskQueues.addTask(new AuthorityPendingTask(password));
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
            // This flow writes no beacon values, so a config left from an earlier call is dropped.
            this.beacon = null;
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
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
            // The change is queued even when isTwo is false, and then runs with no authorization
            // step.
            mTaskQueues.addTask(new ChangeInfoPendingTask(oldInfo, newInfo, tag, isReSet));
        }
        checkQueues();
    }

    /**
     * @param password :  password of BLE device
     * @param utfbyte  : MacAddress
     * @param tag1     :  change type for utfbyte: "changemacadress" or "changevendorinfo"
     * @param info2    :  vendorInfo byte code
     * @param tag2     :  change type for info2
     * @param info3    : num of BroadcastGap
     * @param tag3     :  change type for info3
     */
    public void checkIsAccredit(String password, boolean isEncrypt, boolean isEmpty, byte[] utfbyte, String tag1, byte[] info2, String tag2, Long info3, String tag3, BeaconConfig config, boolean isTwo) {
        if (configStatus != DeviceLsnr.ConfigStatus.Selected && configStatus != DeviceLsnr.ConfigStatus.Failed) {
            Log.w(TAG, "Cannot config a device not Selected! " + leDev);
            return;
        } else {
            this.beacon = config;
            this.isTwo = isTwo;
            this.isEncrypt = isEncrypt;
            this.password = password;
            mTaskQueues = new TaskQueues();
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
                // vendor info; a null tag skips its step. info3 must be non-null whenever tag3 is
                // set, and config must be non-null because its uuid is always written.
                if (tag1 != null) {
                    mTaskQueues.addTask(new ChangeMacAndVendor(utfbyte, tag1));
                }
                if (tag3 != null) {
                    mTaskQueues.addTask(new ChangeInfoPendingTask(info3.longValue(), tag3));
                }
                if (tag2 != null) {
                    mTaskQueues.addTask(new ChangeMacAndVendor(info2, tag2));
                }
                mTaskQueues.addTask(new UuidPendingTask(config.uuid));
                mTaskQueues.addTask(new MmCharPendingtask(config));
            } else {
                // Without isTwo the address, vendor and gap arguments are not used.
                mTaskQueues.addTask(new FristMmCharPendingtask(config));
            }
        }
        checkQueues();
    }

    private void connect() {
        final Handler handler = new Handler(Looper.getMainLooper());
        // doConnect always runs posted on the main looper, so its gatt check happens after the
        // caller has released its lock.
        handler.post(() -> doConnect());
    }

    final void disconnect() {
        synchronized (this) {
            // doDisconnect runs 500 ms later on the main looper; repeated calls post several runs,
            // and those after the first find gatt null and do nothing.
            mHandler.postDelayed(() -> doDisconnect(), 500);
        }
    }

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
            if (task != null) {
                synchronized (LeDevice.this) {
                    mPendingTask = task;
                    // AuthorSuccess lets the task start at once; any state other than Connected
                    // first triggers a connection, and when Connected but not yet authorized the
                    // task is only stored until one of its hooks starts it.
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
        // The queue is a cursor over a list that never shrinks; getNextTask() returns null once
        // every task has been handed out.
        PendingTask pendingtask = mTaskQueues.getNextTask();
        Log.i("TestData", mTaskQueues.currPost + "");
        synchronized (LeDevice.this) {
            Log.i("TestData", "uuid1");
            if (pendingtask != null) {
                if (mPendingTask != null) {
                    mPendingTask = null;
                }
                updateCurrPendingTask(pendingtask);
            } else {
                if (mTaskQueues != null) {
                    mTaskQueues = null;
                }
                Log.i("TestData", "uuid1");
                // The result comes from connStatus: AuthorSuccess gives Successed, AuthorFail or
                // Disconnecting gives Failed, and any other state leaves the config status as it
                // was. The link is disconnected in every case.
                if (connStatus() == DeviceLsnr.ConnStatus.AuthorSuccess) {
                    setConfigStatus(DeviceLsnr.ConfigStatus.Successed);
                } else if (connStatus() == DeviceLsnr.ConnStatus.AuthorFail || connStatus() == DeviceLsnr.ConnStatus.Disconnecting) {
                    setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
                }
                disconnect();
            }
        }
    }

    void clearPendingTask() {
        synchronized (LeDevice.this) {
            if (mPendingTask != null) {
                mPendingTask = null;
            }
            // lePort keeps its flags; only the UUID and major/minor wrappers are reset.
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
    final void doDisconnect() {
        if (gatt != null) {
            Log.i("TestData", "Try to disconnect ble device: " + leDev);
            // The characteristic and task references are cleared by a task pushed to TaskPool, so
            // they are not necessarily null yet when the status turns Disconnected below.
            TaskPool.DefTaskPool().PushTask(new Runnable() {
                @Override
                public void run() {
                    uuidChar = null;
                    majorMinorChar = null;
                    lePort = null;

                    mPendingTask = null;
                    mTaskQueues = null;
                }
            });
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
        if (gatt == null) {
            setConnStatus(DeviceLsnr.ConnStatus.Connecting);
            Log.i(TAG, "Try to connect ble device: " + leDev);
            // autoConnect is false, so Android tries a direct connection now instead of waiting
            // for the device to appear. A non-null gatt keeps CheckReady() and this method from
            // opening a second connection.
            gatt = leDev.lowDev.connectGatt(CoreData.appContext, false, gattCb);
        }
    }

    private BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: gatt: " + gatt.toString() + (", status: ") + status + (", newState: ") + newState + (", t: " + Thread.currentThread().getName()));
            if (status == BluetoothGatt.STATE_CONNECTING) {
                Log.i("TestData", "STATE_CONNETINGGGGGGGG" + status);
            }

            if (gatt == null) {
                Log.w(TAG, "Bt connection status change with gatt=null!");
                setConnStatus(DeviceLsnr.ConnStatus.Disconnected);
                disconnect();
                return;
            }

            switch (newState) {
                case BluetoothGatt.STATE_CONNECTING:
                    setConnStatus(DeviceLsnr.ConnStatus.Connecting);
                    if (status == 133) {
                        disconnect();
                    }
                    Log.i(TAG, "Bt device connecting: " + LeDevice.this.leDev);
                    break;


                case BluetoothGatt.STATE_CONNECTED:
                    switch (status) {
                        case 0:
                            setConnStatus(DeviceLsnr.ConnStatus.Connected);
                            Log.i(TAG, "Bt device connected: " + LeDevice.this.leDev);
                            Log.i(TAG, "gatt.discoverServices:" + gatt.discoverServices());
                            // Services must be discovered within 3000 ms; onServicesDiscovered
                            // removes this callback, otherwise mTimeOut runs.
                            mHandler.postDelayed(mTimeOut, 1000 * 3);
                            break;

                        case 133:
                            Log.i(TAG, "Bt device connecting: " + LeDevice.this.leDev);
                            disconnect();
                            break;
                    }
                    break;

                case BluetoothGatt.STATE_DISCONNECTING:
                case BluetoothGatt.STATE_DISCONNECTED:
                    switch (status) {
                        case 0:
                            // A status-0 disconnect while still Connecting counts as a failed
                            // attempt and is only logged; otherwise the device becomes Unreachable
                            // and its gatt is released.
                            if (connStatus() == DeviceLsnr.ConnStatus.Connecting) {
                                Log.i(TAG, "Bt device connect failed: " + LeDevice.this.leDev);
                            } else {
                                setConnStatus(DeviceLsnr.ConnStatus.Unreachable);
                                disconnect();
                                // updateRssi() also stamps lastReachableUtc, so isOnline() stays
                                // true for 15 s after this disconnect.
                                updateRssi(-1000f);
                                Log.i(TAG, "Bt device disconnected: " + LeDevice.this.leDev);
                            }
                            break;

                        // A disconnect with status 19 is what sets AuthorSuccess, and
                        // checkQueues() reports Successed only in that state. The rssi becomes -10
                        // here rather than the -1000 used on other disconnects.
                        case 19:
                            setConnStatus(DeviceLsnr.ConnStatus.AuthorSuccess);
                            updateRssi(-10);
                            Log.i("TestData", DeviceLsnr.ConnStatus.AuthorSuccess.toString());
                            Log.i(TAG, "Bt device disconnected: " + LeDevice.this.leDev);
                            break;
                        // Status 8 changes neither connStatus nor gatt; only the rssi drops to
                        // -1000.
                        case 8:
                            Log.e("TestData", DeviceLsnr.ConnStatus.Disconnected.toString());
                            updateRssi(-1000f);
                            break;
                        // AuthorFail makes checkQueues() report Failed once the queue runs out.
                        case 40:
                            setConnStatus(DeviceLsnr.ConnStatus.AuthorFail);
                            close();
                            break;
                        // default shares this branch with 62 and 137, so every status not matched
                        // above ends as Unreachable and disconnects.
                        default:
                        case 62:
                        case 137:
                            setConnStatus(DeviceLsnr.ConnStatus.Unreachable);
                            disconnect();
                            Log.i("TestData", DeviceLsnr.ConnStatus.Unreachable.toString());
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered: gatt: " + gatt.toString() + (", status: ") + status + (", t: " + Thread.currentThread().getName()));
            BluetoothGattCharacteristic uuiChar;

            // Cancels the 3-second timeout armed when the link came up, whether discovery
            // succeeded or not. If discovery takes longer, mTimeOut has already failed a
            // Connecting or Setting config and disconnected.
            mHandler.removeCallbacks(mTimeOut);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> list = gatt.getServices();
                // The characteristic is picked by position, not by UUID: the first characteristic
                // of the third service in getServices() order. A device with fewer than three
                // services makes get(2) throw IndexOutOfBoundsException.
                uuiChar = list.get(2).getCharacteristics().get(0);
                setConnStatus(DeviceLsnr.ConnStatus.Connected);
                uuidChar = new LeChar(uuiChar);
                if (gatt.readCharacteristic(uuiChar))
                    setConfigStatus(DeviceLsnr.ConfigStatus.Connecting);
            } else {
                close();
                setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "onCharacteristicRead: gatt: " + gatt.toString() + (", characteristic: ") + characteristic.getUuid().toString() + (", status: ") + status + (", t: " + Thread.currentThread().getName()));
            if (mPendingTask == null) {
                Log.w(TAG, "onCharacteristicRead with mPendingTask==null! dev: " + LeDevice.this.leDev);
                return;
            } else {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i("TestData", gatt.getConnectionState(gatt.getDevice()) + "");
                    Log.i(TAG, "Succeed read char: " + characteristic.getUuid() + ", against dev: " + LeDevice.this.leDev);
                } else {
                    Log.w(TAG, "ERROR read char: status==" + status + ", " + characteristic.getUuid() + ", against dev: " + LeDevice.this.leDev);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "onCharacteristicWrite: gatt:" + gatt.toString() + ", characteristic: " + characteristic.getUuid().toString() + ", status:" + status + ", t: " + Thread.currentThread().getName());
            if (mPendingTask == null) {
                Log.w(TAG, "onCharacteristicWrite with mPendingTask==null! dev: " + LeDevice.this.leDev);
                return;
            } else {
                PendingTask pendingTask;
                LeChar writeChar;
                // UUID.toString() gives lowercase hex, so this literal must stay lowercase; it is
                // the text of Short2UUID(0xFFE1). Writes to that service are handled in this
                // branch, and completions for FristMmCharPendingtask are ignored here.
                if(gatt.getService(characteristic.getService().getUuid()).getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")){
                    if (mPendingTask instanceof FristMmCharPendingtask) {
                        return;
                    } else {
                        pendingTask = mPendingTask;
                    }
                    writeChar = new LeChar(characteristic);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "Succeed write char: " + characteristic.getUuid() + ", against dev: " + LeDevice.this.leDev);
                        writeChar.isSucc.set(true);
                        pendingTask.writtenChar();
                    } else {
                        Log.w(TAG, "ERROR write char: status == " + status + ", " + characteristic.getUuid() + ", against dev: " + LeDevice.this.leDev);
                    }
                }else{
                    // pendingTask holds the current task before pendingTaskFinished() clears
                    // mPendingTask, so end() below still reaches the task whose write completed.
                    pendingTask = mPendingTask;

                    // find the LeChar that was written
                    writeChar = findLeChar(characteristic);

                    if (writeChar == null) {
                        Log.w(TAG, "onCharacteristicWrite with writeChar==null! uuid: " + characteristic.getUuid() + ", dev: " + LeDevice.this.leDev);
                        return;
                    }
                    // Only a successful write marks the wrapper done and drops the current task;
                    // end() below runs for either outcome unless the task has already ended.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "Succeed write char: " + characteristic.getUuid() + ", against dev: " + LeDevice.this.leDev);
                        writeChar.isSucc.set(true);

                        if (writeChar == majorMinorChar) {
                            pendingTask.foundMajorMinor(true);
                        }
                        writeChar.isDone.set(true);
                        pendingTaskFinished(true);
                    } else {
                        Log.w(TAG, "ERROR write char: status == " + status + ", " + characteristic.getUuid() + ", against dev: " + LeDevice.this.leDev);

                    }
                    if (pendingTask.isDone.get() != true) {
                        pendingTask.end(writeChar.isSucc.get());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged: gatt:" + gatt.toString() + ", characteristic: " + characteristic.getUuid().toString() + (", t: " + Thread.currentThread().getName()));

        }

        private LeChar findLeChar(BluetoothGattCharacteristic c) {
            // Checked in this order, so if two wrappers share a UUID the first one wins; null
            // means the write was not for a tracked characteristic.
            if (uuidChar != null && uuidChar.equals(c))
                return uuidChar;
            else if (majorMinorChar != null && majorMinorChar.equals(c))
                return majorMinorChar;
            else if (lePort != null && lePort.equals(c))
                return lePort;
            else
                return null;
        }
    };

    /**
     * Sends the password to the device's IO port to authorize the tasks that follow.
     */
    class AuthorityPendingTask extends PendingTask {
        BufProcessor buf;
        byte[] msg = new byte[64];
        private byte[] utf8Bytes;
        int cuts = 0;

        public AuthorityPendingTask(String password) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;

            if (password != null) {
                this.utf8Bytes = Util.trancUtf8(password, 22);
            } else
                Log.w(TAG, "Cannot config a device with null newName! " + LeDevice.this.leDev);

        }

        @Override
        public void foundIOPort(boolean isFound) {
            // When this is not the current task or no port is known, the queue moves on instead.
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
                if (sendIdx < cuts) {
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
            setConfigStatus(DeviceLsnr.ConfigStatus.Connecting);
            if (lePort != null) {
                lePort.reqWrite.set(true);
            }
            if (lePort != null) {
                /* the message is built once, before the first packet */
                if (cuts == 0) {
                    // With a short taking two bytes, the header is 10 bytes and the password bytes
                    // follow; a 22-byte password gives 32 bytes and cuts = (32 + 17) / 18 = 2.
                    buf.Put((short) 0);
                    buf.Put((short) 0x8000);
                    buf.Put((short) 0x8080);
                    buf.Put((byte) 0x6);

                    // The length byte counts the two fixed bytes after it plus the payload, so an
                    // 8-byte password gives 10.
                    buf.Put((byte) (utf8Bytes.length + 2));
                    buf.Put((byte) 0x91);
                    buf.Put((byte) 0x02);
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
                byte newVal[] = new byte[20];
                /**
                 * high nibble marks the last packet (0xF) or one more to come (0xE), low nibble is the packet index
                 */
                newVal[0] = (byte) ((cuts == sendIdx + 1 ? 0xF0 : 0xE0) | (sendIdx & 0xf));
                // Each 20-byte write is one header byte plus 19 message bytes, so packet 1 carries
                // msg[19..37].
                System.arraycopy(msg, 19 * sendIdx, newVal, 1, 19);
                Log.i(TAG, "Start write ioPort(" + sendIdx + "/" + cuts + "): " + Hex.encodeHexStr(newVal) + ", dev: " + LeDevice.this.leDev);
                lePort.getChar().setValue(newVal);
                Log.i("TestData", "gatt==" + gatt.writeCharacteristic(lePort.getChar()) + "'");
                Log.i("TestData", "count == " + Hex.encodeHexStr(newVal));
                lePort.started.set(gatt.writeCharacteristic(lePort.getChar()));
            }
        }

        @Override
        public void end(boolean isSucc) {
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

        byte[] utf8Bytes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 6, 7};

        int sendIdx = 0;

        @Override
        public void writtenChar() {
            if (lePort != null && mPendingTask != null && this == mPendingTask) {
                if (sendIdx < cuts) {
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
                lePort.startDo();

                /* the message is built once, before the first packet */
                if (cuts == 0) {
                    // The fixed part is 11 bytes including the count byte, then 17 bytes from
                    // utf8Bytes: 28 bytes, so cuts = (28 + 17) / 18 = 2.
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

    class FristMmCharPendingtask extends PendingTask {
        private BeaconConfig bc;

        public FristMmCharPendingtask(BeaconConfig bcs) {
            if (bcs != null) {
                this.bc = bcs;
            }
        }

        @Override
        public void foundIOPort(boolean isFound) {
            if (isTwo == false) {
                start();
            } else {
                return;
            }
        }

        @Override
        public void foundMajorMinor(boolean isFound) {
            if (majorMinorChar != null) {
                Log.i("TestData", "Start write major & minor: " + bc.major + "/" + bc.minor + ", brPower & gap & txPower: " + bc.Power + "/" + bc.gap + "/" + bc.txPower + ", dev: " + LeDevice.this.leDev);
                byte[] newVal = new byte[20];
                BufProcessor buf = new BufProcessor(newVal, 0);
                // major and minor are cut to 16 bits, so 70000 is sent as 4464. The value carries
                // 15 data bytes and the rest of the 20 stay zero.
                buf.Put((short) bc.major);
                buf.Put((short) bc.minor);
                buf.Put((byte) (isTwo ? 2 : 1));
                buf.Put((byte) (bc.Power));
                buf.Put((short) bc.gap);

                short xorKey = (short) (new Random().nextInt());
                buf.Put((short) xorKey);
                // The random key is sent as is, then byte-swapped to mask major and minor: key
                // 0x1234 becomes 0x3412, so major 0x0001 goes out as 0x3413.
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
            // The task drops itself as current before asking for the next one, so checkQueues()
            // does not see it again.
            if (mPendingTask != null) {
                mPendingTask = null;
            }
            checkQueues();
        }

        @Override
        public void start() {
            Log.i("TestData", "start config beacon information");
            if (uuidChar != null) {
                // The UUID fills the first 16 of 18 bytes and the last two stay zero; toBytes()
                // must return at least 16 bytes.
                byte[] uuidnewVal = new byte[18];
                System.arraycopy(bc.uuid.toBytes(), 0, uuidnewVal, 0, 16);
                uuidChar.getChar().setValue(uuidnewVal);
                gatt.writeCharacteristic(uuidChar.getChar());
            }
        }

        @Override
        public void end(boolean isSucc) {
            setConfigStatus(DeviceLsnr.ConfigStatus.Successed);
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
        }
    }

    class MmCharPendingtask extends PendingTask {
        private BeaconConfig bc;

        public MmCharPendingtask(BeaconConfig bcs) {
            if (bcs != null) {
                this.bc = bcs;
            }
        }

        @Override
        public void foundIOPort(boolean isFound) {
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
                buf.Put((short) xorKey);
                xorKey = (short) ((((xorKey) >> 8) & 0xff) | (((xorKey) << 8) & 0xff00));
                buf.Put((short) (bc.major ^ xorKey));
                buf.Put((short) (bc.minor ^ xorKey));
                buf.Put((byte) (bc.txPower));

                majorMinorChar.getChar().setValue(newVal);
                Log.i("TestData", Hex.encodeHexStr(newVal));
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
            IOPortChecked = true;
            IOPortExist = isFound;
            // A missing port fails the task without sending anything.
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
                if (sendIdx <= cuts) {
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
            setConfigStatus(DeviceLsnr.ConfigStatus.Setting);
            Log.i("TestData", "lePort" + (lePort == null ? "true" : "false"));
            if (lePort != null) {
                // type must not be null, since a switch on a null String throws
                // NullPointerException.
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
                // Same 20-byte packet layout as AuthorityPendingTask: one header byte, then 19
                // message bytes.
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
                buf.Put((short) 0xaaaa);
                buf.Put((byte) 0x6);

                // The length byte counts the two fixed bytes after it plus the address bytes.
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
                buf.Put((short) 0x5050);
                buf.Put((byte) 0x6);

                // Three fixed bytes follow the length byte here, hence the +3.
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
            setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
        }
    }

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
            if ("changepassword".equals(type)) {
                utf8Bytes = Util.trancUtf8(infomation, 16);
            } else if (infomation != null)
                utf8Bytes = Util.trancUtf8(infomation, 22);
            else
                Log.w(TAG, "information can't empty");
        }

        /**
         * This constructor leaves utf8Bytes null, so it only suits "broadcastgap", whose message
         * carries mNumber instead.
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
            if (isReset == true) {
                // A reset sends eight zero bytes as the new password whatever newInfo holds; only
                // its length is used.
                byte number[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                newData = number;
            } else {
                newData = Util.trancUtf8(newInfo, 16);
            }
            // utf8Bytes holds the old password bytes followed by the new ones. Its size comes from
            // newInfo.length(), so newInfo must be non-null and newData no longer than newInfo has
            // characters; with "12345678" as both, 8 + 8 = 16 bytes.
            utf8Bytes = Arrays.copyOf(oldData, newInfo.length() + oldData.length);
            System.arraycopy(newData, 0, utf8Bytes, oldData.length, newData.length);
            Log.i("TestData", "length ==" + utf8Bytes.length);
        }

        boolean IOPortExist = false;
        boolean IOPortChecked = false;

        @Override
        public void foundIOPort(boolean isFound) {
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
                if (sendIdx <= cuts) {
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
            setConfigStatus(DeviceLsnr.ConfigStatus.Setting);
            Log.i("TestData", "lePort" + (lePort == null ? "true" : "false"));
            if (lePort != null) {
                // type must not be null, since a switch on a null String throws
                // NullPointerException.
                switch (type) {
                    case "updatename":
                        updateName();
                        // newName is recorded when the message starts, before the device confirms
                        // any write.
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
                buf.Put((short) 0x7070);
                buf.Put((byte) 0x6);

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
                buf.Put((short) 0x5050);
                buf.Put((byte) 0x6);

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
                // An explicit length byte precedes the name: a 6-byte name makes 17 bytes (cuts =
                // 1), a 22-byte name 33 bytes (cuts = 2).
                buf.Put((short) 0);
                buf.Put((short) 0x8000);
                buf.Put((short) 0x6060);
                buf.Put((byte) 0x6);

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
                buf.Put((short) 0x4040);
                buf.Put((byte) 0x6);

                buf.Put((byte) 0x03);
                buf.Put((byte) 0x98);
                buf.Put((byte) 0x00);
                // Only the low 8 bits of mNumber are sent, so a gap of 300 goes out as 44. The
                // whole message is 11 bytes, one packet.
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
            setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
        }
    }

    class UpdateNamePendingTask extends PendingTask {
        BufProcessor buf;
        byte[] msg = new byte[64];
        int cuts = 0;
        byte[] utf8Bytes;

        private UpdateNamePendingTask(String newName) {
            this.buf = new BufProcessor(msg, 0);
            cuts = sendIdx = 0;

            if (newName != null)
                utf8Bytes = Util.trancUtf8(newName, 22);
        }

        @Override
        public void foundIOPort(boolean isFound) {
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
                if (sendIdx < cuts) {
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

                    cuts = (buf.WritePos() + 18 - 1) / 18;
                    sendIdx = 0;
                    if (cuts == 0) {
                        Log.i(TAG, "Skipped write ioPort because cuts == 0: " + LeDevice.this.leDev);
                        return;
                    }
                }
                // This task writes 18-byte packets, one header byte and 17 message bytes, so
                // packet n carries msg[17n .. 17n + 16].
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
                // Same 18-byte layout as FristMmCharPendingtask: 16 UUID bytes, then two zero
                // bytes. mUUID must be set here, since a null uuid was only logged.
                byte[] newVal = new byte[18];
                System.arraycopy((mUUID.toBytes()), 0, newVal, 0, 16);
                uuidChar.getChar().setValue(newVal);
                uuidChar.started.set(gatt.writeCharacteristic(uuidChar.getChar()));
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
        public void end(boolean isSucc) {
            setConfigStatus(DeviceLsnr.ConfigStatus.Successed);
        }

        @Override
        public void timeout() {
            Log.w(TAG, "Update mPendingTask timeout! " + LeDevice.this.leDev);
            setConfigStatus(DeviceLsnr.ConfigStatus.Failed);
        }
    }

    /**
     * Ordered config steps with a read cursor; each checkIsAccredit call builds a new queue.
     */
    class TaskQueues {
        private LinkedList<PendingTask> mLinkedList;
        private int currPost = 0;

        public TaskQueues() {
            this.mLinkedList = new LinkedList<PendingTask>();
        }

        /**
         * Tasks come out in insertion order without being removed; reStartPendingTask() rewinds
         * the cursor to replay the same list.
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

        public void reStartPendingTask() {
            currPost = 0;
        }
    }

    /**
     * Base of the config steps queued in TaskQueues; the gatt callbacks drive them through these hooks.
     */
    static class PendingTask {
        /**
         * The nested task classes of LeDevice can still call this private constructor; nothing
         * outside LeDevice can create one.
         */
        private PendingTask() {
        }

        private static AtomicLong currId = new AtomicLong(0);
        /**
         * Ids come from one static counter shared by every device, so they increase across all
         * tasks in the process.
         */
        public final long taskId = currId.getAndIncrement();
        public AtomicBoolean isDone = new AtomicBoolean(false);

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
            // Equality is by characteristic UUID only, and a raw BluetoothGattCharacteristic may
            // be passed, which is how findLeChar() matches callback characteristics.
            if (o == null) {
                return false;
            } else if (o instanceof LeChar) {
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
            // A LeChar that was never asked to write counts as done.
            return reqWrite.get() ? isDone.get() : true;
        }

        public void startDo() {
            // Resets the result flags and marks a write as requested and begun, ready for the next
            // completion.
            isSucc.set(false);
            isDone.set(false);
            reqWrite.set(true);
            started.set(true);
        }
    }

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
            this.rspCode = isSucc ? RSP_SUCC : RSP_FAILED;
        }
    }

    public static class DeviceLsnr {
        public enum ConnStatus {
            Reachable,//Bt device can be scaned by this client(however not connecting yet)
            Connecting,//Bt device is connecting to this client
            Connected,//Bt device has connected to this client
            Disconnecting,//Bt device is disconnecting this client
            AuthorSuccess,//Success
            AuthorFail,//failed
            Disconnected,//Bt device has disconnected this client
            Unreachable//Bt device has been out of range
        }

        public enum ConfigStatus {
            Unselected,//Default status(status not selected by this client)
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
