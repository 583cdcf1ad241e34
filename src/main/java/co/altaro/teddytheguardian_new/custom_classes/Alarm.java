/*
 * Schedules and cancels one alarm per event through AlarmManager, and shows each alarm to the user
 * when its broadcast arrives. Both schedule and cancel build their PendingIntent through
 * alarmIntent, so a cancel matches the alarm that schedule set for the same event. When the alarm
 * fires, onReceive reads the title and content back from the extras. It posts a system
 * notification that opens SplashActivity if the app is not running, and shows a toast if it is.
 */
package co.altaro.teddytheguardian_new.custom_classes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.activity.SplashActivity;
import co.altaro.teddytheguardian_new.app.MyApp;
import co.altaro.teddytheguardian_new.model.Event;

public class Alarm extends BroadcastReceiver {

    /**
     * Extra keys shared by alarmIntent, which writes them, and onReceive, which reads them back.
     */
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String content = intent.getStringExtra(NOTIFICATION_CONTENT);
        int id = intent.getIntExtra(NOTIFICATION_ID,0);

        // The running check is delegated to MyApp; its answer picks a notification or a toast.
        if (!isAppRunning()){
            sendNotification(context,title,content);
        }
        else {
            Toast.makeText(context,"Alarm\n"+title+"\n"+content,Toast.LENGTH_LONG).show();
        }
    }

    private void sendNotification(Context ctx , String title, String message)
    {
        Intent intent = new Intent(ctx , SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so one tap on the notification
        // opens the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx , 0 , intent , PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.teddy_ikona)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if ( notificationManager != null ) {
            // With the fixed id 0, a newer alarm notification replaces one still on screen instead
            // of adding a second.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Sets the event's alarm at its start time, repeating at its interval when it repeats, or
     * cancels it when the event's alarm is off. The event's id tells the alarms apart.
     */
    public static void schedule(Context context, Event event) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(context, event);
        if (event.getAlarmEnabled() != 1) {
            // Cancelling needs an intent that matches the scheduled one; alarmIntent rebuilds it
            // from the same event, so it matches.
            alarmManager.cancel(pendingIntent);
        } else if (event.getRepeatableEnabled() == 1) {
            // RTC_WAKEUP takes the start time as wall-clock milliseconds and wakes the device; the
            // interval is also in milliseconds.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, event.getStartTime(), event.getRepeatableInterval(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, event.getStartTime(), pendingIntent);
        }
    }

    public static void cancel(Context context, Event event) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, event));
    }

    private static PendingIntent alarmIntent(Context context, Event event) {
        Intent intent = new Intent(context, Alarm.class);
        intent.putExtra(NOTIFICATION_TITLE, event.getTitle());
        intent.putExtra(NOTIFICATION_CONTENT, event.getMessage());
        intent.putExtra(NOTIFICATION_ID, (int) event.getId());
        // FLAG_UPDATE_CURRENT swaps the extras of an existing pending intent with the same request
        // code, so rescheduling an edited event carries its new title and message. Extras play no
        // part in the match, so cancel finds the alarm by component and request code alone.
        return PendingIntent.getBroadcast(context, (int) event.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean isAppRunning() {
        return MyApp.isAppRunning();
    }
}
