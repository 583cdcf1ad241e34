/*
 * Checks the launch path from SplashActivity to MainActivity, using the intent the splash starts.
 * It also checks the home screen's first state and moving between the home, events and profile
 * screens, including going back with the toolbar's home button.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.activity.MainActivity;
import co.altaro.teddytheguardian_new.activity.SplashActivity;
import co.altaro.teddytheguardian_new.fragment.EventFragment;
import co.altaro.teddytheguardian_new.fragment.HomeFragment;
import co.altaro.teddytheguardian_new.fragment.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashHandsOnToHomeWithTheDeviceUserAndTheScreensAreReached() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup runs the full lifecycle, during which the splash starts MainActivity; that intent
        // then builds the real MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // With no saved profile, the default user's name shows, the sensor reads as not connected
        // and the dim teddy drawable is set.
        assertEquals("Teddy The Guardian", ((TextView) main.findViewById(R.id.username)).getText().toString());
        assertEquals("Teddy is not connected", ((TextView) main.findViewById(R.id.sensor_conn)).getText().toString());
        assertEquals(R.drawable.teddy_dim, shadowOf(((ImageView) main.findViewById(R.id.teddy)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.nav_events).performClick();
        TestApp.idle(100);
        main.findViewById(R.id.nav_profile).performClick();
        TestApp.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        // The home button returns from profile to events, the previous screen, not to home.
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EventFragment);
        main.findViewById(R.id.nav_home).performClick();
        TestApp.idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
