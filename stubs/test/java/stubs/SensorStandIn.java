package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.altaro.teddytheguardian_new.sensor.IDGButton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the temperature sensor (a device), played over Robolectric's Bluetooth shadows. It
 * advertises as "LAIRD BL600", offers the RX service with its TX and RX characteristics and the
 * CCCD, answers each "WHAT" written to RX with "TO1,TO2" and each "TO2" with "TR+body\rambient\r"
 * notified on TX, a moment later as a device would, and can drop the connection.
 */
public class SensorStandIn {
    public static final String NAME = "LAIRD BL600";

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private boolean connected;
    private double body = 36.6, ambient = 22.0;
    private int split;
    private final List<String> commands = new ArrayList<>();

    public SensorStandIn(String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The temperatures, in Celsius, that the next replies carry.
     */
    public void setTemperatures(double body, double ambient) {
        this.body = body;
        this.ambient = ambient;
    }

    /**
     * From now on each reply comes in two notifications, the first holding its first bytes.
     */
    public void splitRepliesAfter(int bytes) {
        split = bytes;
    }

    /**
     * The commands written to RX so far.
     */
    public List<String> commands() {
        return commands;
    }

    /**
     * Advertises once to every LE scan that is running.
     */
    public void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            scan.onLeScan(device, -50, new byte[0]);
    }

    /**
     * The device goes away: the app is told the connection is lost.
     */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(link);

        BluetoothGattService service = new BluetoothGattService(IDGButton.RX_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(IDGButton.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(IDGButton.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(IDGButton.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
    }

    private void answer(String command) {
        commands.add(command);
        final String reply;
        if (command.equals("WHAT"))
            reply = "TO1,TO2\r";
        else if (command.equals("TO2"))
            reply = String.format(Locale.ENGLISH, "TR+%.2f\r%.2f\r", body, ambient);
        else
            return;
        int cut = split > 0 && split < reply.length() ? split : reply.length();
        for (String part : new String[]{reply.substring(0, cut), reply.substring(cut)}) {
            if (part.isEmpty())
                continue;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (connected) {
                    tx.setValue(part.getBytes(StandardCharsets.UTF_8));
                    app.onCharacteristicChanged(gatt, tx);
                }
            });
        }
    }

    // The device's side of the link: hands the shadow's events on to the app, once for each change
    // of the connection, and answers what the app writes.
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean now = newState == BluetoothProfile.STATE_CONNECTED;
            if (now != connected) {
                connected = now;
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            answer(new String(characteristic.getValue(), StandardCharsets.UTF_8).trim());
        }
    };
}
