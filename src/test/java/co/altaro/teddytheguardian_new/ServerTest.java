/*
 * Tests ServerUtils against ServerStandIn. pushData must post every field of a reading as a form
 * and log the server's OK reply. ErrorHandler must give the right message string for each Volley
 * error type.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.altaro.teddytheguardian_new.model.Gender;
import co.altaro.teddytheguardian_new.model.Temperature;
import co.altaro.teddytheguardian_new.model.User;
import co.altaro.teddytheguardian_new.utils.ServerUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    Context context = RuntimeEnvironment.getApplication();
    // points ServerUtils at the stand-in before its first use
    ServerStandIn server = ServerStandIn.start();

    @Test
    public void pushDataPostsTheReadingAndLogsTheReply() throws InterruptedException {
        // Index of the first form this test will add, since earlier uploads may already be
        // recorded.
        int before = server.pushed().size();
        User ana = new User(5, "Ana", Gender.MALE, "29 2 2016", "/p.jpg");
        ServerUtils.pushData(context, new Temperature(ana, 36.6, 1234, Temperature.TEMPERATURE_OBJECT, Temperature.TEMPERATURE_SENSOR));
        boolean logged = false;
        // Polls in real time, 50 ms at a time for at most 100 rounds, running due main-looper
        // tasks each round so the reply callback can write its log.
        for (int i = 0; i < 100 && !logged; i++) {
            Thread.sleep(50);
            TestApp.idle(0);
            logged = ShadowLog.getLogsForTag("ServerUtils").stream().anyMatch(log -> log.msg.contains(ServerUtils.SERVER_OK));
        }
        assertTrue(logged);
        Map<String, String> form = server.pushed().get(before);
        assertEquals("push_data", form.get("action"));
        // id is -1 for a reading built without one; the other fields show the codes sent:
        // Gender.MALE as 1, TEMPERATURE_OBJECT as 2 and TEMPERATURE_SENSOR as 1.
        assertEquals("-1", form.get("id"));
        assertEquals("5", form.get("user_id"));
        assertEquals("Ana", form.get("name"));
        assertEquals("1", form.get("gender"));
        assertEquals("29 2 2016", form.get("birthday"));
        assertEquals("/p.jpg", form.get("image"));
        assertEquals("36.6", form.get("value"));
        assertEquals("1234", form.get("time"));
        assertEquals("2", form.get("what"));
        assertEquals("1", form.get("manual"));
    }

    @Test
    public void errorHandlerGivesTheUsersMessage() {
        // A timeout means the server is down, NoConnectionError and NetworkError mean no internet,
        // and server, auth and parse errors all get the generic message.
        assertEquals(context.getString(R.string.generic_server_down), ServerUtils.ErrorHandler(context, new TimeoutError()));
        assertEquals(context.getString(R.string.generic_error), ServerUtils.ErrorHandler(context, new ServerError()));
        assertEquals(context.getString(R.string.generic_error), ServerUtils.ErrorHandler(context, new AuthFailureError()));
        assertEquals(context.getString(R.string.no_internet), ServerUtils.ErrorHandler(context, new NoConnectionError()));
        assertEquals(context.getString(R.string.no_internet), ServerUtils.ErrorHandler(context, new NetworkError()));
        assertEquals(context.getString(R.string.generic_error), ServerUtils.ErrorHandler(context, new ParseError()));
    }
}
