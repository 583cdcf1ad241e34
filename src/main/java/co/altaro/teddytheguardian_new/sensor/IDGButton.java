/*
 * Wraps one BLE device found by the scan: creating it assigns a numeric ID and starts a GATT
 * connection on the main looper. The GATT callback then discovers the RX service, enables
 * notifications on the TX characteristic and marks the button available. Commands go out through
 * writeRXCharacteristic, which records which reply is expected and clears the text buffers.
 * Notifications come back through processData, which gathers the text and, depending on that
 * expected action, either recognises the temperature sensor or extracts two temperature values.
 * Results leave only as local broadcasts carrying the button's ID, type and action code, which
 * IDGButtonManager receives.
 */
package co.altaro.teddytheguardian_new.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class IDGButton {
    /**
     * LOOK_FOR_TYPE and GET_TEMPERATURE are stored in currentAction to tell processData how to
     * read replies, while TEMPERATURE_RESULT and STANI travel as WHICH_BUTTON_ACTION in
     * BUTTON_DATA broadcasts.
     */
    public static final int LOOK_FOR_TYPE = 0;
    public static final int GET_TEMPERATURE = 10;
    public static final int TEMPERATURE_RESULT = 4;
    public static final int STANI = 100;
    /**
     * IDGButtonManager.IDGButtonIntentFilter registers all four of these action names, and the
     * extras below are the keys BroadcastUpdate fills.
     */
    public static final String BUTTON_CONNECTING = "BUTTON CONNECTING";
    public static final String BUTTON_CONNECTED = "BUTTON CONNECTED";
    public static final String BUTTON_DISCONNECTED = "BUTTON DISCONNECTED";
    public static final String BUTTON_DATA = "BUTTON DATA";

    public static final String EXTRA_DATA = "EXTRA DATA";
    public static final String BUTTON_ID = "BUTTON ID";
    public static final String BUTTON_TYPE = "BUTTON TYPE";
    public static final String WHICH_BUTTON_ACTION = "WHICH BUTTON ACTION";

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device push TX characteristic changes.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Commands are written to RX_CHAR_UUID and replies arrive as notifications on TX_CHAR_UUID,
     * both within this one service.
     */
    public final static UUID RX_SERVICE_UUID = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    public final static UUID RX_CHAR_UUID = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
    public final static UUID TX_CHAR_UUID = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");

    private String macAddress;
    private int ID;
    private String type;
    private boolean available;
    private boolean connected;
    private Context context;
    private BluetoothGatt mBluetoothGatt;
    /**
     * valuesString gathers reply text only while a temperature is awaited and is emptied after
     * each parsed result; before gathers all reply text since the last command and is searched for
     * the type code.
     */
    private String valuesString = "";
    private BluetoothDevice device = null;
    private String before = "";

    private LocalBroadcastManager broadcastManager;

    /**
     * Stays at LOOK_FOR_TYPE (0) until the first command sets it.
     */
    private int currentAction;

    /**
     * Counter shared by all instances, so IDs start at 1 and rise by one per button created; an ID
     * is not handed out again after its button is removed.
     */
    private static int IDGButtonID = 0;
    /**
     * Text whose presence in the reply to the type query marks the device as a temperature sensor.
     */
    private static final String TEMPERATURE_CODE = "TO1,TO2";

    /**
     * IDGButtonManager creates one of these per newly found device address. The connection attempt
     * begins inside initializeGattCallback, so mBluetoothGatt stays null until the posted task
     * runs.
     */
    IDGButton(Context context, BluetoothDevice device)
    {
        this.context = context;
        this.device = device;
        macAddress = device.getAddress();
        type = "";
        available = connected = false;
        IDGButtonID++;
        ID = IDGButtonID;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        initializeGattCallback();
    }

    public String getMacAddress() {return macAddress;}
    public int getID() {return ID;}
    public String getType() {return type;}
    public boolean isAvailable() {return available;}
    public boolean isConnected() {return connected;}
    public void setType(String type) { this.type = type;}
    public void setAvailable(boolean available) { this.available = available;}
    public void setConnected(boolean connected) { this.connected = connected;}

    /**
     * Sends through the app-local broadcast manager, so only receivers registered with
     * LocalBroadcastManager see it; ID and type are read at send time, so a CONNECTED broadcast
     * already carries the type set just before it.
     */
    private void BroadcastUpdate(String action, String data, int whichAction)
    {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(BUTTON_ID, getID());
        intent.putExtra(BUTTON_TYPE, getType());
        intent.putExtra(WHICH_BUTTON_ACTION, whichAction);
        broadcastManager.sendBroadcast(intent);
    }

    private void initializeGattCallback() {
        Log.d("btlog", "started initalizing!");
        final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.d("btlog", "onConnectionStateChange: " + status + " - " + newState);

                // The GATT handle is closed here, so this object has no way to reconnect; the
                // manager drops the button from its list on this broadcast, and a later scan would
                // add a fresh one.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BroadcastUpdate(BUTTON_DISCONNECTED, "",0);
                    Log.d("btlog", "UART DISCONNECTED!");
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    setConnected(false);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("btlog", "GATT CONNECTED");
                    // Reported as connecting, not connected: the button counts as connected only
                    // after it answers the type query.
                    BroadcastUpdate(BUTTON_CONNECTING, "",0);
                    if (mBluetoothGatt.discoverServices()) {
                        Log.d("btlog","Started discovering services");
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                Log.d("btlog", "onServicesDiscovered:" + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Log.d("btlog", "GATT SERVICE SUCCESS");
                    Log.d("btlog", String.valueOf(gatt.getDevice().getName()));

                    BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
                    if (RxService == null) {
                        Log.d("btlog","Rx service not found!");
                    }
                    else {
                        Log.d("btlog","found RX service");
                        // Get the TX characteristic
                        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
                        if (TxChar == null) {
                            Log.d("btlog","Tx charateristic not found!");
                        }
                        else {

                            Log.d("btlog","found TX characteristic");
                            // RX is only checked and logged here; writeRXCharacteristic looks it
                            // up again on every write.
                            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);

                            if (RxChar == null) {
                                Log.d("btlog","Rx charateristic not found!");
                            }
                            else {
                                Log.d("btlog","found RX characteristic");
                            }
                            // Enable notification
                            gatt.setCharacteristicNotification(TxChar, true);
                            // setCharacteristicNotification only enables delivery on the phone
                            // side; writing the CCCD tells the device to send, and both are needed
                            // for onCharacteristicChanged to fire.
                            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);

                            // Available means notifications were requested, which is what the
                            // manager's one-second loop checks before sending the type query.
                            setAvailable(true);

                        }
                    }
                } else {
                    Log.d("btlog", "GATT SERVICE FAILED");
                }

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);

                Log.d("btlog", "onDescriptor Read");
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                Log.d("btlog", "on mtu changed");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("btlog", "procitao sam nesto.");
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                // A notification may hold only part of a reply, so processData gathers text across
                // calls.
                processData(characteristic.getValue());
            }
        };

        Log.d("btlog","callbac initialized");

        if (device == null) {
            Log.d("btlog", "Device not found.  Unable to connect.");
        } else {

            Log.d("btlog",device.toString());
            // Posting to the main looper means the connection starts after the constructor
            // returns; if connectGatt throws or returns null, the button never becomes available.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.d("btlog", e.toString());
                    }
                    if (mBluetoothGatt == null) {
                        Log.d("btlog", "null");
                        return;
                    }

                    Log.d("btlog", "Trying to create a new connection.");
                    Log.d("btlog", mBluetoothGatt.toString());

                    // connect() is called again on the handle connectGatt returned, and its result
                    // is only logged.
                    if (mBluetoothGatt.connect()) {
                        Log.d("btlog", "Gatt connected - " + device.getAddress());
                    } else {
                        Log.d("btlog", "Gatt failed to connect!");
                    }

                }
            });
        }
    }

    private void processData(byte[] txVal) {
        // The characteristic's byte array is changed in place, so carriage returns and plus signs
        // are already spaces before decoding.
        txVal = replaceCRandPlusWithSpace(txVal);

        // "g" is kept only if UTF-8 decoding throws.
        String string = "g";
        try {
            string = new String(txVal, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("btlog", e.getMessage());
        }

        // before keeps growing until the next writeRXCharacteristic clears it.
        before += string;

        switch (currentAction)
        {
            // Because before accumulates, each notification after the code has arrived matches
            // again and repeats the CONNECTED broadcast until a new command clears before.
            case LOOK_FOR_TYPE:
                if (before.contains(TEMPERATURE_CODE))
                {
                    setType("TEMPERATURE");
                    setConnected(true);
                    BroadcastUpdate(BUTTON_CONNECTED, "",0);
                }
                break;
            case GET_TEMPERATURE:
                valuesString += string;
                Log.d("btlog", "TEMP: " + valuesString);
                // The two values follow the "TR" marker in the reply, each ended by '\r'. A reply
                // split over notifications waits here until both values have arrived whole.
                if (valuesString.matches("(?s).*TR\\s*\\S+\\s+\\S+\\s.*"))
                {
                    // Example: the reply "TR+36.5\r22.0\r" becomes "TR 36.5 22.0 ". Splitting on TR
                    // yields " 36.5 22.0 ", so values is "36.5 22.0", with the object temperature
                    // first and the ambient second.
                    String[] parts = valuesString.split("TR");
                    String[] fields = parts[1].trim().split("\\s+");
                    String values = fields[0].trim() + " " + fields[1].trim();
                    Log.d("btlog", "values: " + values);
                    valuesString = "";
                    BroadcastUpdate(BUTTON_DATA, values, TEMPERATURE_RESULT);
                }

                break;
        }
    }

    /**
     * Example: the bytes of "TR+36.5\r" become "TR 36.5 "; the same array is returned.
     */
    private byte[] replaceCRandPlusWithSpace(byte[] txval) {

        for (int i = 0; i < txval.length; i++) {
            if (txval[i] == (byte) '\r' || txval[i] == (byte) '+') {
                txval[i] = (byte) ' ';
            }
        }

        return txval;
    }

    /**
     * mBluetoothGatt must already be set, as it is used without a check. Action and buffers are
     * reset before the write, so the reply is parsed under the new action and not mixed with text
     * from an earlier command.
     */
    public void writeRXCharacteristic(String value, int action) {
        Log.d("btlog", "ask: " + value + " / comm: " + action);

        currentAction = action;
        valuesString = "";
        before = "";

        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.d("btlog", "Rx service not found!");
        } else {
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                Log.d("btlog", "Rx charateristic not found!");
            } else {
                // Each command ends with a carriage return, so "TO2" goes out as four bytes.
                String s = value + "\r";
                try {
                    byte[] val = s.getBytes("UTF-8");
                    RxChar.setValue(val);
                    // The result only says whether the write was started; it is logged, not
                    // returned.
                    boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
                    Log.d("btlog", "RX status = " + status);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
