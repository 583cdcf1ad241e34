/*
 * Robolectric tests that drive MainActivity through its views and dialogs and then check three
 * things: the stored events, the cards in the list and the alarms that AlarmManager's shadow
 * holds. save() fills in and saves the event screen, and card() lays out the list so that its
 * cards exist. The tests cover adding, editing and deleting an event with its alarm, how the
 * repeat interval is stored, and how a fired alarm appears while the activity is resumed and after
 * it is paused.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.activity.MainActivity;
import co.altaro.teddytheguardian_new.activity.SplashActivity;
import co.altaro.teddytheguardian_new.listener.Navigation;
import co.altaro.teddytheguardian_new.model.Event;
import co.altaro.teddytheguardian_new.utils.DateUtils;

import com.rey.material.widget.Switch;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    MainActivity main;
    /**
     * Moved one day ahead in setUp, so that the picked date always lies in the future.
     */
    Calendar tomorrow = Calendar.getInstance();

    @Before
    public void setUp() {
        main = TestApp.start();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Fills in the open event screen and saves it.
     */
    private void save(String title, boolean alarm, boolean repeat, String every, int unit) {
        type(R.id.title, title);
        type(R.id.message, "Take a walk");
        ((Switch) main.findViewById(R.id.set_alarm)).setChecked(alarm);
        main.findViewById(R.id.enter_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // TestApp.idle is called after each step, so that the dialogs and fragment changes exist
        // before the next step reads them.
        TestApp.idle(10);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(10);
        ((Switch) main.findViewById(R.id.set_repeatable)).setChecked(repeat);
        type(R.id.repeatable_value, every);
        ((RadioGroup) main.findViewById(R.id.radioGroup)).check(unit);
        shadowOf(main).clickMenuItem(R.id.menu_save);
        TestApp.idle(100);
    }

    private View card(int position) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The RecyclerView gets an exact 480 by 2000 layout here, because its cards are created
        // only when it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    @Test
    public void addEditAndDeleteAnEventWithItsAlarm() {
        main.findViewById(R.id.nav_events).performClick();
        TestApp.idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_alarms_msg).getVisibility());

        main.findViewById(R.id.add_event).performClick();
        TestApp.idle(100);
        save("Walk", true, true, "3", R.id.hours);
        Event stored = main.getAllEvents().get(0);
        View card = card(0);
        assertEquals("Walk", text(card, R.id.title));
        // The card shows the stored start time formatted by DateUtils, for both the alarm time and
        // the next alarm.
        assertEquals(DateUtils.formatDateTime(main, stored.getStartTime()), text(card, R.id.alarm_time));
        assertEquals("every 3 hours", text(card, R.id.repeatable_every));
        assertEquals("next alarm: " + DateUtils.formatDateTime(main, stored.getStartTime()), text(card, R.id.repeatable_next));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar picked = (Calendar) tomorrow.clone();
        picked.set(Calendar.HOUR_OF_DAY, 9);
        picked.set(Calendar.MINUTE, 30);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        // The alarm must fire at tomorrow 9:30:00.000, because the dialogs set only the date, hour
        // and minute, and seconds and milliseconds count as zero.
        assertEquals(picked.getTimeInMillis(), alarm.triggerAtTime);
        // Every 3 hours is 3 × 3600 × 1000 = 10,800,000 ms.
        assertEquals(3 * 3600 * 1000L, alarm.interval);

        card.findViewById(R.id.edit).performClick();
        TestApp.idle(100);
        save("Walk later", true, true, "3", R.id.hours);
        assertEquals("Walk later", text(card(0), R.id.title));
        // Editing updates the same row and its alarm, so there is still one scheduled alarm, not
        // two.
        assertEquals(1, alarms().getScheduledAlarms().size());

        main.findViewById(R.id.add_event).performClick();
        TestApp.idle(100);
        save("No alarm", false, false, "", R.id.hours);
        assertEquals(View.GONE, card(1).findViewById(R.id.alarm_checked_layout).getVisibility());
        assertEquals(View.GONE, card(1).findViewById(R.id.repeatable_checked_layout).getVisibility());
        // An event without an alarm hides both alarm sections of its card and schedules nothing,
        // so the count stays at 1.
        assertEquals(1, alarms().getScheduledAlarms().size());

        card(0).findViewById(R.id.delete).performClick();
        // Two delete dialogs are opened for the same card before either is confirmed.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        card(0).findViewById(R.id.delete).performClick();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        // After both dialogs are confirmed, only the "Walk later" event is gone; "No alarm" stays
        // in the database and in the list, and no alarms remain.
        assertEquals(1, main.getAllEvents().size());
        assertEquals("No alarm", main.getAllEvents().get(0).getTitle());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void saveRulesForTheRepeatInterval() {
        main.navigate(Navigation.ADD_EVENT);
        TestApp.idle(100);
        save("minutes", true, true, "90", R.id.minutes);
        main.navigate(Navigation.ADD_EVENT);
        TestApp.idle(100);
        save("days", true, true, "2", R.id.days);
        main.navigate(Navigation.ADD_EVENT);
        TestApp.idle(100);
        save("repeat without alarm", false, true, "2", R.id.days);
        main.navigate(Navigation.ADD_EVENT);
        TestApp.idle(100);
        save("empty interval", true, true, "", R.id.days);

        List<Event> events = main.getAllEvents();
        // 90 minutes is 90 × 60 × 1000 = 5,400,000 ms; the list comes back in save order because
        // getAll orders by id.
        assertEquals(90 * 60 * 1000L, events.get(0).getRepeatableInterval());
        assertEquals(1, events.get(0).getRepeatableEnabled());
        // 2 days is 2 × 86400 × 1000 = 172,800,000 ms.
        assertEquals(2 * 86400 * 1000L, events.get(1).getRepeatableInterval());
        // Repeat turned on without an alarm is stored with both flags at 0.
        assertEquals(0, events.get(2).getAlarmEnabled());
        assertEquals(0, events.get(2).getRepeatableEnabled());
        // An empty interval is stored as 0 with repeat off, while the alarm stays on.
        assertEquals(0, events.get(3).getRepeatableInterval());
        assertEquals(0, events.get(3).getRepeatableEnabled());
        assertEquals(1, events.get(3).getAlarmEnabled());
    }

    @Test
    public void alarmShowsToastInFrontAndNotificationBehind() throws Exception {
        main.navigate(Navigation.ADD_EVENT);
        TestApp.idle(100);
        save("Walk", true, false, "", R.id.hours);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();

        alarms().fireAlarm(alarm);
        TestApp.idle(100);
        // While the activity is resumed, the fired alarm shows a toast made of "Alarm", the title
        // and the message.
        assertEquals("Alarm\nWalk\nTake a walk", ShadowToast.getTextOfLatestToast());

        // Pausing the activity lowers MyApp's count of resumed activities to zero before the
        // alarm's PendingIntent is sent again.
        TestApp.controller.pause();
        alarm.operation.send();
        TestApp.idle(100);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Behind the app the alarm posts a notification instead, and tapping it would open
        // SplashActivity, which hands on to MainActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
