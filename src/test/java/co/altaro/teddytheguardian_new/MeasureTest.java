/*
 * Drives the measuring dialog end to end under Robolectric. Each test starts the app through
 * TestApp, connects SensorStandIn by scanning and advertising, clicks a measure button and
 * advances the main looper in simulated time. Results are read from four places: the dialog
 * fragment tagged TEDDY inside the container fragment, the commands the sensor recorded, the
 * temperature table in teddy.db and the forms ServerStandIn received. The count of TO2 commands
 * shows whether periodic reading requests are still going out.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.activity.MainActivity;
import co.altaro.teddytheguardian_new.model.Temperature;

import com.jackandphantom.circularprogressbar.CircleProgressbar;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SensorStandIn;
import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    MainActivity main;
    SensorStandIn sensor;

    @Before
    public void setUp() {
        main = TestApp.start();
        sensor = new SensorStandIn("00:11:22:33:44:66");
    }

    /**
     * Location must be granted and Bluetooth switched on before the click, or the click asks for
     * them instead of scanning. Advertising after the click lets the running scan find the sensor,
     * and 1500 ms of looper time is enough for the connection to finish, as SensorTest also shows.
     */
    private void connect() {
        TestApp.allowScanning(main);
        main.findViewById(R.id.scan).performClick();
        sensor.advertise();
        TestApp.idle(1500);
    }

    /**
     * Returns null when no dialog is showing, which the tests use to check that it never opened or
     * has been dismissed.
     */
    private DialogFragment dialog() {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return (DialogFragment) home.getChildFragmentManager().findFragmentByTag("TEDDY");
    }

    /**
     * Counts how often TO2 appears among the recorded commands; comparing two counts shows whether
     * new requests went out in between.
     */
    private int requests() {
        return (int) sensor.commands().stream().filter("TO2"::equals).count();
    }

    @Test
    public void measuringWhileNotConnectedShowsToast() {
        main.findViewById(R.id.measure_body).performClick();
        assertEquals("Teddy is not connected", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void bodyReadingSettlesAndSaveStoresAndUploadsIt() throws InterruptedException {
        connect();
        // Only the first value is checked, as the body reading; the ambient test below reads 22.0
        // without this call.
        sensor.setTemperatures(36.6, 23.0);
        main.findViewById(R.id.measure_body).performClick();
        TestApp.idle(5000);
        View view = dialog().getView();
        assertEquals("Body temperature", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("36.6 ℃", ((TextView) view.findViewById(R.id.value)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.save_layout).getVisibility());
        assertEquals(main.getResources().getColor(R.color.temp_normal),
                ((CircleProgressbar) view.findViewById(R.id.progress)).getForegroundProgressColor());

        view.findViewById(R.id.save).performClick();
        SQLiteDatabase db = main.openOrCreateDatabase("teddy.db", Context.MODE_PRIVATE, null);
        Cursor row = db.rawQuery("SELECT user_id, value, what, manual FROM temperature", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(-1, row.getLong(0));
        assertEquals(36.6, row.getDouble(1), 0.001);
        assertEquals(Temperature.TEMPERATURE_OBJECT, row.getInt(2));
        assertEquals(Temperature.TEMPERATURE_SENSOR, row.getInt(3));
        row.close();

        ServerStandIn server = ServerStandIn.start();
        int before = server.pushed().size();
        // The upload completes in real time, not looper time, so this polls every 50 ms for at
        // most 100 rounds, about 5 s, and stops at the first new form.
        for (int i = 0; i < 100 && server.pushed().size() == before; i++) {
            Thread.sleep(50);
        }
        Map<String, String> form = server.pushed().get(server.pushed().size() - 1);
        // Only the first four characters are compared, so a value sent with extra digits still
        // matches.
        assertEquals("36.6", form.get("value").substring(0, 4));
        assertEquals("2", form.get("what"));
        assertEquals("-1", form.get("user_id"));
    }

    @Test
    public void ambientRerunMeasuresAgainAndCloseStopsTheRequests() {
        connect();
        main.findViewById(R.id.measure_abient).performClick();
        TestApp.idle(5000);
        View view = dialog().getView();
        assertEquals("Ambient temperature", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("22.0 ℃", ((TextView) view.findViewById(R.id.value)).getText().toString());

        int first = requests();
        view.findViewById(R.id.rerun).performClick();
        // A rerun hides the save row at once and shows it again only after the new reading
        // settles.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.save_layout).getVisibility());
        TestApp.idle(5000);
        assertTrue(requests() > first);
        assertEquals(View.VISIBLE, view.findViewById(R.id.save_layout).getVisibility());

        view.findViewById(R.id.rerun).performClick();
        TestApp.idle(300);
        view.findViewById(R.id.close).performClick();
        TestApp.idle(300);
        // Counted 300 ms after close; three more seconds must add no TO2 command and leave no
        // dialog.
        int closed = requests();
        TestApp.idle(3000);
        assertEquals(closed, requests());
        assertNull(dialog());
    }

    @Test
    public void replySplitOverNotificationsIsReadWhole() {
        connect();
        // With replies arriving in pieces, the dialog must still show the whole value.
        sensor.splitRepliesAfter(10);
        main.findViewById(R.id.measure_abient).performClick();
        TestApp.idle(5000);
        assertEquals("22.0 ℃", ((TextView) dialog().getView().findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void closingTheAppWhileMeasuringStopsTheRequests() {
        connect();
        main.findViewById(R.id.measure_body).performClick();
        // step by step up to the first reading shown, when the next request is due 100 ms later
        while (dialog() == null || dialog().getView() == null
                || ((TextView) dialog().getView().findViewById(R.id.value)).length() == 0)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Counted the moment the first reading appears, so the count can only grow if requests
        // continue after the activity is destroyed.
        int shown = requests();
        TestApp.controller.pause().stop().destroy();
        TestApp.idle(2000);
        assertEquals(shown, requests());
    }

    @Test
    public void disconnectShowsNotConnectedAndClosesTheDialog() {
        connect();
        main.findViewById(R.id.measure_body).performClick();
        TestApp.idle(500);
        // The connection drops while the dialog is open; the status label must revert and the
        // dialog must be dismissed.
        sensor.drop();
        TestApp.idle(500);
        assertEquals("Teddy is not connected", ((TextView) main.findViewById(R.id.sensor_conn)).getText().toString());
        assertNull(dialog());
    }
}
