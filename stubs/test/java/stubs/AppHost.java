/*
 * Runs as one Robolectric test: it creates the splash activity, then sets up MainActivity with the
 * intent that the splash started. After each step in app.do it advances the main looper 300 ms and
 * prints the screen. A step splits at its first colon into name and argument, and the argument
 * splits at its first equals sign into target and value, so type:age=5 gives target age and value
 * 5. Views are matched by resource id or exact text, among visible views only: first in showing
 * dialogs, last-listed first, then in the activity. At the end it idles the looper and prints what
 * the server received.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.activity.MainActivity;
import co.altaro.teddytheguardian_new.activity.SplashActivity;
import co.altaro.teddytheguardian_new.utils.Permissions;

import com.jackandphantom.circularprogressbar.CircleProgressbar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: Robolectric plays the Android device. Starts the app from its launcher
 * activity, as the launcher would, with the sensor and server stand-ins, does the user's steps
 * listed in -Dapp.do (comma-separated) and prints each screen. A view is named by its id or text.
 * Steps: grant (location), bluetooth:on|off, click:V, longclick:V, type:V=text, check:V=on|off,
 * pick:V=number, date:yyyy-mm-dd, time:hh:mm, menu:ID (home is the up arrow), yes, no,
 * picture:gallery|camera, advertise, sensor:body/ambient, drop, wait:seconds, background, alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final ServerStandIn server = ServerStandIn.start();
    private final SensorStandIn sensor = new SensorStandIn("00:80:25:00:00:01");
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private CharSequence toast;
    private ShadowActivity.PermissionsRequest permissionRequest;
    private Intent startedActivity;

    @Test
    public void run() throws Exception {
        // -Dapp.log=on prints the app's log too
        if (System.getProperty("app.log") != null)
            org.robolectric.shadows.ShadowLog.stream = System.out;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("launcher: SplashActivity -> " + next.getComponent().getShortClassName());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        show();
        for (String step : System.getProperty("app.do", "").split(",")) {
            if (step.trim().isEmpty())
                continue;
            System.out.println("\n> " + step.trim());
            doStep(step.trim());
            idle(300);
            show();
        }
        Thread.sleep(1000);
        idle(0);
        for (Object form : server.pushed())
            System.out.println("server got: " + form);
    }

    private void doStep(String step) throws Exception {
        String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(name.length()).replaceFirst("^:", "");
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        String target = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        switch (name) {
            case "grant":
                shadowOf(main.getApplication()).grantPermissions(Permissions.LOCATION);
                break;
            case "bluetooth":
                shadowOf(((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                        .setEnabled(!arg.equals("off"));
                break;
            case "click":
                view(target).performClick();
                break;
            case "longclick":
                view(target).performLongClick();
                break;
            case "type":
                ((TextView) view(target)).setText(value);
                break;
            case "check":
                ((Checkable) view(target)).setChecked(value.equals("on"));
                break;
            case "pick":
                NumberPicker picker = (NumberPicker) view(target);
                int old = picker.getValue();
                picker.setValue(Integer.parseInt(value));
                shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
                break;
            case "date":
                String[] ymd = arg.split("-");
                DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
                date.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "time":
                String[] hm = arg.split(":");
                TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
                time.updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "menu":
                shadowOf(main).clickMenuItem(arg.equals("home") ? android.R.id.home : id(arg));
                break;
            case "yes":
            case "no":
                Dialog top = null;
                for (Dialog dialog : ShadowDialog.getShownDialogs())
                    if (dialog.isShowing())
                        top = dialog;
                ((android.support.v7.app.AlertDialog) top).getButton(
                        name.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "picture":
                ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
                System.out.println("started: " + request.intent.getAction());
                Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                photo.eraseColor(0xFF26A69A);
                Intent result = new Intent();
                if (arg.equals("camera")) {
                    result.putExtra("data", photo);
                } else {
                    File file = new File(main.getCacheDir(), "gallery.png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    result.setData(Uri.fromFile(file));
                }
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
                break;
            case "advertise":
                sensor.advertise();
                break;
            case "sensor":
                String[] temperatures = arg.split("/");
                sensor.setTemperatures(Double.parseDouble(temperatures[0]), Double.parseDouble(temperatures[1]));
                break;
            case "drop":
                sensor.drop();
                break;
            case "wait":
                idle((long) (Double.parseDouble(arg) * 1000));
                break;
            case "background":
                controller.pause();
                break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                System.out.println("alarm at " + new java.util.Date(alarm.triggerAtTime) + ", every " + alarm.interval + " ms");
                alarm.operation.send();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int id(String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                roots.add(0, dialog.getWindow().getDecorView());
        roots.add(main.getWindow().getDecorView());
        return roots;
    }

    /**
     * The view with that id or text, in the top window that has one.
     */
    private View view(String name) {
        for (View root : windows()) {
            View found = find(root, id(name), name);
            if (found != null)
                return found;
        }
        throw new IllegalArgumentException("no view " + name + " on screen");
    }

    private static View find(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if ((id != 0 && view.getId() == id) || (view instanceof TextView && ((TextView) view).getText().toString().equals(text)))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void show() {
        String screen = main.getSupportFragmentManager().findFragmentById(co.altaro.teddytheguardian_new.R.id.container).getClass().getSimpleName();
        System.out.println("[" + screen + "]");
        List<View> roots = windows();
        for (int i = roots.size() - 2; i >= 0; i--) {
            System.out.println("  [dialog]");
            print(roots.get(i), "    ");
        }
        print(roots.get(roots.size() - 1), "  ");
        if (ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("  toast: " + toast.toString().replace('\n', ' '));
        }
        Intent started = shadowOf(main).peekNextStartedActivity();
        if (started != null && started != startedActivity)
            System.out.println("  asks the system: " + started.getAction());
        startedActivity = started;
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null && request != permissionRequest)
            System.out.println("  asks for: " + String.join(" ", request.requestedPermissions));
        permissionRequest = request;
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications())
            System.out.println("  notification: " + n.extras.getCharSequence("android.title") + " / "
                    + n.extras.getCharSequence("android.text") + ", opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String name = view.getId() > 0 ? resourceName(view.getId()) + ": " : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = name + "\"" + text.getText().toString().replace('\n', ' ') + "\"";
            if (text.getError() != null)
                line += "  error: " + text.getError();
            if (text.getText().length() > 0 || view instanceof EditText)
                System.out.println(indent + line);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !name.isEmpty()) {
            System.out.println(indent + name + drawable(((ImageView) view).getDrawable()));
        } else if (view instanceof CircleProgressbar) {
            System.out.println(indent + name + "progress " + Math.round(((CircleProgressbar) view).getProgress()) + "%");
        } else if (view instanceof Checkable && !name.isEmpty()) {
            System.out.println(indent + name + (((Checkable) view).isChecked() ? "on" : "off"));
        } else if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            System.out.println(indent + name + picker.getValue() + " (" + picker.getMinValue() + ".." + picker.getMaxValue() + ")");
        } else if (view instanceof android.widget.ProgressBar) {
            System.out.println(indent + name + "spinning");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private String drawable(Drawable drawable) {
        int res = shadowOf(drawable).getCreatedFromResId();
        if (res > 0)
            return "[" + main.getResources().getResourceEntryName(res) + "]";
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return "[picture " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]";
        }
        return "[image]";
    }

    private String resourceName(int id) {
        try {
            return main.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
