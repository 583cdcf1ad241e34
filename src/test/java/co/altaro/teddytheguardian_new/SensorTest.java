/*
 * Tests the chain of checks behind the scan button: location permission first, then Bluetooth,
 * then a scan that connects to an advertising sensor. It also tests the scan's time limit when no
 * sensor appears.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.activity.MainActivity;
import co.altaro.teddytheguardian_new.utils.Permissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    MainActivity main;
    SensorStandIn sensor;

    @Before
    public void setUp() {
        main = TestApp.start();
        sensor = new SensorStandIn("00:11:22:33:44:55");
    }

    private String sensorState() {
        return ((TextView) main.findViewById(R.id.sensor_conn)).getText().toString();
    }

    @Test
    public void scanAsksForLocationThenBluetoothThenConnects() {
        View scan = main.findViewById(R.id.scan);
        scan.performClick();
        // Without location permission, the first click only requests it.
        assertEquals(Permissions.LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Permissions.LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        scan.performClick();
        // With permission but Bluetooth off, the click starts the system enable request instead of
        // scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        scan.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        sensor.advertise();
        TestApp.idle(1500);
        // WHAT is the first command sent after connecting, and the LE scan callback is removed
        // once connected.
        assertEquals("WHAT", sensor.commands().get(0));
        assertEquals("Teddy is connected", sensorState());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithoutTheSensorStopsAfterTenSeconds() {
        TestApp.allowScanning(main);
        TextView scan = main.findViewById(R.id.scan);
        scan.performClick();
        // While scanning, the button text is cleared.
        assertEquals("", scan.getText().toString());
        // At 9 s the scan still runs; by 10.5 s it has stopped, the text reads Scan again and the
        // sensor still shows as not connected.
        TestApp.idle(9000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        TestApp.idle(1500);
        assertEquals("Scan", scan.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
        assertEquals("Teddy is not connected", sensorState());
    }
}
