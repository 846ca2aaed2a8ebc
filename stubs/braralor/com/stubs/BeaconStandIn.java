/*
 * STAND-IN for a Bluetooth LE beacon, the device that this SDK finds and configures and that
 * can't be had here. It is not a rebuild of a beacon: it sits on Robolectric's Bluetooth shadows
 * (Robolectric is the Android host) and does what the SDK's code reads, writes and expects of one.
 * It advertises its current values to the scan callbacks the SDK registered; when the SDK
 * connects it offers the beacon service, joins the packets written to its IO port, answers them
 * and takes the values written to it. Test and example code only.
 */
package braralor.com.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class BeaconStandIn {
    static final UUID SERVICE = uuid16(0xFFE1), UUID_CHAR = uuid16(0xFFE2), MAJOR_MINOR_CHAR = uuid16(0xFFE3),
            IO_PORT = uuid16(0x8007), USER_DESCRIPTION = uuid16(0x2901), BATTERY_CHAR = uuid16(0x2A19);

    public String mac;
    public String name;
    public String password = "12345678";
    public UUID uuid;
    public int major, minor;
    public int measuredPower = -59;
    public int gap = 1000, power = 7, battery = 90, status = 1;
    public int broadcastGap = 0;
    public byte[] vendor = new byte[8];
    /** Bytes sent after the service record at the end of each broadcast. */
    public byte[] tail = {};
    /** The header byte of the last packet written to the IO port. */
    public int lastIoHeader;

    /** Callbacks reach the SDK later, on the main looper, as they come from the radio. */
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    public BeaconStandIn(String mac, String name, UUID uuid, int major, int minor) {
        this.mac = mac;
        this.name = name;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Lets time pass until done (at most 20 s): the main looper, where this stand-in's callbacks
     * reach the SDK, and the SDK's background threads run.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; !done.getAsBoolean(); step++) {
            if (step > 400)
                throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", id));
    }

    /** Sends both broadcasts, built from the current values, to every active scan, heard at rssi. */
    public void advertise(int rssi) {
        BluetoothDevice device = device();
        for (byte[] record : new byte[][]{iBeaconRecord(), statusRecord()})
            for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        return device;
    }

    byte[] iBeaconRecord() {
        ByteBuffer b = ByteBuffer.allocate(62);
        b.put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
        return withNameAndService(b);
    }

    byte[] statusRecord() {
        ByteBuffer b = ByteBuffer.allocate(62);
        b.put(new byte[]{0x1E, (byte) 0xFF, 0x57, 0x53, 0x10, 2, 1, (byte) 0xF1});
        b.put((byte) status).put((byte) 0).put((byte) battery).putShort((short) gap).put((byte) power)
                .put((byte) broadcastGap).put(vendor);
        b.position(31);
        return withNameAndService(b);
    }

    private byte[] withNameAndService(ByteBuffer b) {
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        }
        b.put(new byte[]{3, 3, (byte) 0xF1, (byte) 0xFE}).put(tail);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** The SDK called connectGatt: offer the service and report the link up. */
    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(described(UUID_CHAR, "Beacon UUID"));
        service.addCharacteristic(described(MAJOR_MINOR_CHAR, "Major Minor"));
        service.addCharacteristic(described(BATTERY_CHAR, "Battery level"));
        service.addCharacteristic(new BluetoothGattCharacteristic(IO_PORT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        radio.post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    private static BluetoothGattCharacteristic described(UUID id, String description) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
        d.setValue(description.getBytes(StandardCharsets.UTF_8));
        c.addDescriptor(d);
        return c;
    }

    /** Takes a written value; returns the notification to send back first, or null. */
    byte[] written(UUID id, byte[] value) {
        ByteBuffer b = ByteBuffer.wrap(value);
        if (id.equals(UUID_CHAR)) {
            uuid = new UUID(b.getLong(), b.getLong());
        } else if (id.equals(MAJOR_MINOR_CHAR)) {
            b.position(5);                      // plain major, minor and the version byte
            power = b.get();
            gap = b.getShort() & 0xffff;
            short key = Short.reverseBytes(b.getShort());
            major = (b.getShort() ^ key) & 0xffff;
            minor = (b.getShort() ^ key) & 0xffff;
            measuredPower = b.get();
        } else if (id.equals(IO_PORT)) {
            int header = lastIoHeader = value[0] & 0xff;
            if ((header & 0x0f) == 0)
                message.reset();
            message.write(value, 1, value.length - 1);
            if ((header & 0xf0) == 0xf0)
                return answer(message.toByteArray());
        }
        return null;
    }

    /** A whole IO message: 00 00 80 00, type (2), 06, length, then length bytes. */
    private byte[] answer(byte[] msg) {
        int type = ((msg[4] & 0xff) << 8) | (msg[5] & 0xff);
        byte[] body = Arrays.copyOfRange(msg, 8, 8 + (msg[7] & 0xff));
        byte[] payload = Arrays.copyOfRange(body, 2, body.length);
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        boolean ok = true;
        switch (type) {
            case 0x0101:                        // password read
                return pw;
            case 0x8080:                        // authorisation
                ok = Arrays.equals(payload, pw);
                break;
            case 0x7070:                        // old password, then the new one
                byte[] oldPw = Arrays.copyOf(payload, Math.min(pw.length, payload.length));
                byte[] newPw = Arrays.copyOfRange(payload, oldPw.length, payload.length);
                ok = Arrays.equals(oldPw, pw);
                if (ok)
                    password = Arrays.equals(newPw, new byte[newPw.length]) ? "00000000"
                            : new String(newPw, StandardCharsets.UTF_8);
                break;
            case 0x6060:                        // name: its length, then the name
            case 0x1F90:
                name = new String(payload, 1, payload[0], StandardCharsets.UTF_8);
                if (type == 0x1F90)
                    return null;                // the v1 message gets no reply
                break;
            case 0xAAAA:
                mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        payload[0], payload[1], payload[2], payload[3], payload[4], payload[5]);
                break;
            case 0x5050:                        // 08, then the vendor bytes
                vendor = Arrays.copyOfRange(payload, 1, payload.length);
                break;
            case 0x4040:
                broadcastGap = payload[0] & 0xff;
                break;
        }
        return new byte[]{(byte) 0xF0, 0, 0, (byte) 0x80, 0, msg[4], msg[5], 7, (byte) (ok ? 1 : 0), 0};
    }

    /** The link as the SDK sees it: every callback comes later, a reply before its write's. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback sdk;

        Link(BluetoothGattCallback sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            radio.post(() -> sdk.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.post(() -> sdk.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            radio.post(() -> sdk.onDescriptorRead(gatt, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] reply = written(c.getUuid(), c.getValue().clone());
            if (reply != null)
                radio.post(() -> {
                    c.setValue(reply);
                    sdk.onCharacteristicChanged(gatt, c, reply);
                });
            radio.post(() -> sdk.onCharacteristicWrite(gatt, c, status));
        }
    }
}
