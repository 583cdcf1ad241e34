/*
 * Process-wide singleton that finds, connects and drives the sensor buttons. initWith must run
 * first: it registers the broadcast receiver and creates the adapter and Handler that scanning and
 * the polling loop use. The LE scan adds an IDGButton for each new device named DEVICE_NAME, which
 * connects itself, and setListener starts a loop that every second sends the type query to buttons
 * that are available but not yet connected. Broadcasts from the buttons return through the
 * receiver, which updates the list and forwards connection changes and temperatures to the single
 * listener.
 */
package co.altaro.teddytheguardian_new.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IDGButtonManager {
    private Context context;
    private List<IDGButton> buttons = new ArrayList<>();
    private BluetoothAdapter btAdapter = null;
    private IDGListener listener = null;
    private static IDGButtonManager mInstance = null;
    /**
     * Guards initWith so the receiver is registered and the adapter fetched once; later calls with
     * another Context are ignored.
     */
    private boolean initialized;
    private Handler handler = null;

    /**
     * Period in milliseconds of the lookForNewDevices loop.
     */
    private static final int ASK_INTERVAL = 1000;

    public static final String TEMPERATURE_SENSOR = "TEMPERATURE";
    private static final String WHO_ARE_YOU = "WHAT";
    public static final String ASK_TEMPERATURE = "TO2";

    private static final String DEVICE_NAME = "LAIRD BL600";

    /**
     * Cleared by a STANI result; while false the loop keeps running but sends no type queries.
     */
    private boolean askWhat = true;
    private boolean isScanning = false;


    private IDGButtonManager() {
        initialized = false;
    }

    public static synchronized IDGButtonManager getInstance() {
        if (null == mInstance) {
            mInstance = new IDGButtonManager();
        }
        return mInstance;
    }

    public void initWith(Context context) {
        Log.d("btlog", "Init IDGButtonManager");

        if (!initialized) {
            initialized = true;
            this.context = context;
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IDGButtonIntentFilter());

            final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
            // Bound to the looper of the thread calling initWith, which then runs the scan
            // auto-stop and the polling loop.
            handler = new Handler();
        }
    }

    public void setListener(IDGListener listener) {
        // Only the first listener is kept, and only then does the polling loop start, so it is
        // started once; it needs initWith to have created the handler.
        if (null == this.listener) {
            this.listener = listener;
            lookForNewDevices.run();
        }
    }

    /**
     * A second call while a scan runs does nothing; the scan stops itself after 10000 ms.
     */
    public void startScaning() {
        if (initialized && !isScanning) {
            isScanning = true;
            btAdapter.startLeScan(mLeScanCallback);
            Log.d("btlog", "started scanning");

            // Posted under the scan callback as token, so stopScanning can drop it.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + 10000);
        }
    }

    /**
     * The listener must be set, since it is told on every stop, whether from the timeout, a
     * connected sensor or the caller.
     */
    public void stopScanning() {
        if (initialized && isScanning) {
            isScanning = false;
            // An earlier scan's pending stop must not cut a later scan short.
            handler.removeCallbacksAndMessages(mLeScanCallback);
            btAdapter.stopLeScan(mLeScanCallback);
            Log.d("btlog", "stopped scanning");
            listener.stoppedScanning();
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices with no advertised name are skipped before the name comparison.
            if (device == null || device.getName() == null)
                return;
            if (device.getName().equals(DEVICE_NAME)) {
                String mac = device.getAddress();

                // Scan results repeat for the same device, so the MAC check keeps one IDGButton
                // per address.
                if (!isAlreadyInList(mac)) {
                    Log.d("btlog", device.getAddress());
                    buttons.add(new IDGButton(context, device));
                }
            }
        }
    };

    public boolean isAlreadyInList(String mac) {
        for (IDGButton button : buttons) {
            if (button.getMacAddress().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public static IntentFilter IDGButtonIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(IDGButton.BUTTON_CONNECTED);
        intentFilter.addAction(IDGButton.BUTTON_CONNECTING);
        intentFilter.addAction(IDGButton.BUTTON_DISCONNECTED);
        intentFilter.addAction(IDGButton.BUTTON_DATA);

        return intentFilter;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra(IDGButton.EXTRA_DATA);
            int id = intent.getIntExtra(IDGButton.BUTTON_ID, -1);
            String type = intent.getStringExtra(IDGButton.BUTTON_TYPE);
            int which_action = intent.getIntExtra(IDGButton.WHICH_BUTTON_ACTION, -1);

            switch (action)
            {
                case IDGButton.BUTTON_CONNECTED:
                    listener.onSensorConnected(type);
                    // Scanning ends as soon as one sensor identifies itself.
                    stopScanning();
                    break;
                case IDGButton.BUTTON_CONNECTING:
                    listener.onSensorConnecting(type);
                    break;
                case IDGButton.BUTTON_DISCONNECTED:
                    // Breaking right after the removal keeps the for-each from stepping past the
                    // change, which would throw ConcurrentModificationException.
                    for (IDGButton btn : buttons)
                    {
                        if (btn.getID() == id)
                        {
                            buttons.remove(btn);
                            break;
                        }
                    }

                    listener.onSensorDisconnected(type);
                    break;
                case IDGButton.BUTTON_DATA:
                    switch (which_action)
                    {
                        case IDGButton.TEMPERATURE_RESULT:
                            // data is "object ambient": "36.5 22.0" gives onTemperature(22.0,
                            // 36.5).
                            String[] temperatures = data.split("\\s+");
                            listener.onTemperature(Double.parseDouble(temperatures[1]),
                                    Double.parseDouble(temperatures[0]));
                            break;
                        case IDGButton.STANI:
                            // Stops further type queries from lookForNewDevices.
                            askWhat = false;
                            break;
                    }
                break;
            }
        }
    };

    private Runnable lookForNewDevices = new Runnable() {
        @Override
        public void run() {
            // Each query also resets that button's reply buffers and sets it back to
            // LOOK_FOR_TYPE.
            if (askWhat)
            {
                for (IDGButton button : buttons) {
                    if (button.isAvailable() && !button.isConnected()) {
                        button.writeRXCharacteristic(WHO_ARE_YOU, IDGButton.LOOK_FOR_TYPE);
                    }
                }
            }

            // Nothing in this class removes it, so it keeps repeating every ASK_INTERVAL.
            handler.postDelayed(this, ASK_INTERVAL);
        }
    };

    /**
     * Returns false while no button has been identified as a temperature sensor.
     */
    public boolean StartTemperatureMeasure() {
        return setCommand(TEMPERATURE_SENSOR, ASK_TEMPERATURE, IDGButton.GET_TEMPERATURE);
    }

    /**
     * Only the first button whose type matches receives the command.
     */
    private boolean setCommand(String whichButton, String question, int code) {
        for (IDGButton button : buttons) {
            if (button.getType().equals(whichButton)) {
                button.writeRXCharacteristic(question, code);
                return true;
            }
        }
        return false;
    }

    public interface IDGListener
    {
        /**
         * Ambient comes first here, the reverse of the order in the data string.
         */
        void onTemperature(double ambient, double object);
        void onSensorConnecting(String deviceType);
        void onSensorConnected(String deviceType);
        void onSensorDisconnected(String deviceType);
        void stoppedScanning();
    }

    /**
     * Judged by the first temperature button in the list; buttons not yet typed are skipped, and
     * the answer is false when none match.
     */
    public boolean isTeddyConnected()
    {
        for (IDGButton button : buttons)
        {
            if (button.getType().equals(TEMPERATURE_SENSOR))
            {
                return button.isConnected();
            }
        }

        return false;
    }

}
