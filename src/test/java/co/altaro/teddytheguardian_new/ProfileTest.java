/*
 * Tests the profile screen, which setUp opens from the navigation. The tests type into the form
 * and move NumberPickers in the birthday dialog. They hand a picture file back as the gallery
 * result and save with the menu item. Then they read the users table in teddy.db, or reopen the
 * screen to see the saved values come back.
 */
package co.altaro.teddytheguardian_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.activity.MainActivity;

import com.rey.material.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    MainActivity main;

    @Before
    public void setUp() {
        main = TestApp.start();
        main.findViewById(R.id.nav_profile).performClick();
        TestApp.idle(100);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Throws ClassCastException if the image view does not hold a BitmapDrawable.
     */
    private Bitmap picture(int id) {
        return ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * The date dialog is taken as the first child fragment of the fragment in the container, so no
     * other child fragment may be present.
     */
    private View datePicker() {
        main.findViewById(R.id.birthday).performClick();
        TestApp.idle(100);
        Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return ((DialogFragment) profile.getChildFragmentManager().getFragments().get(0)).getView();
    }

    /**
     * NumberPicker.setValue does not call the value-change listener, so the listener is called by
     * hand with the old and new values, as a user scroll would.
     */
    private NumberPicker pick(View dialog, int id, int value) {
        NumberPicker picker = dialog.findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        return picker;
    }

    private Cursor users() {
        SQLiteDatabase db = main.openOrCreateDatabase("teddy.db", Context.MODE_PRIVATE, null);
        return db.rawQuery("SELECT name, gender, birthday, picture FROM users", null);
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals the given text; returns
     * null if none matches.
     */
    private Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void saveTheUserAndOpenItAgain() throws Exception {
        assertEquals("", text(R.id.name));
        assertEquals("January 1st, 2010.", text(R.id.birthday));
        ((EditText) main.findViewById(R.id.name)).setText("Ana");
        ((Switch) main.findViewById(R.id.gender)).setChecked(true);
        TestApp.idle(1000);
        // With the gender switch checked, the placeholder picture is the boy drawable, and the
        // saved row stores this gender as 1.
        assertTrue(picture(R.id.profile_picture).sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.boy)));

        View dialog = datePicker();
        pick(dialog, R.id.year_picker, 2016);
        pick(dialog, R.id.month_picker, 1);
        pick(dialog, R.id.day_picker, 29);
        dialog.findViewById(R.id.set).performClick();
        TestApp.idle(100);
        assertEquals("February 29th, 2016.", text(R.id.birthday));

        File chosen = new File(main.getCacheDir(), "chosen.png");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            // A 600 by 400 PNG in the cache directory is the file the gallery result hands back.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.profile_picture).performClick();
        TestApp.idle(100);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PickImageDialog");
        button(picker.getView(), "Gallery").performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Robolectric records the ACTION_GET_CONTENT request instead of opening a gallery, so the
        // result is delivered directly with the file's Uri.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        TestApp.idle(100);
        // Before saving, the shown picture is 300 pixels wide, half the file's width; after
        // saving, the full 600-pixel picture is shown.
        assertEquals(300, picture(R.id.profile_picture).getWidth());

        shadowOf(main).clickMenuItem(R.id.menu_save);
        TestApp.idle(100);
        assertEquals("Ana", text(R.id.username));
        assertEquals(600, picture(R.id.profile_picture).getWidth());
        Cursor row = users();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Ana", row.getString(0));
        assertEquals(1, row.getInt(1));
        // The birthday is stored as day, month and year separated by spaces, with a one-based
        // month, so picker month 1 is stored as 2.
        assertEquals("29 2 2016", row.getString(2));
        assertTrue(new File(row.getString(3)).isFile());
        row.close();

        main.findViewById(R.id.nav_profile).performClick();
        TestApp.idle(100);
        assertEquals("Ana", text(R.id.name));
        assertEquals("February 29th, 2016.", text(R.id.birthday));
        // A long press asks for confirmation; confirming removes the picture, and the next save
        // stores an empty path.
        main.findViewById(R.id.profile_picture).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(1000);
        shadowOf(main).clickMenuItem(R.id.menu_save);
        row = users();
        row.moveToFirst();
        assertEquals("", row.getString(3));
        row.close();
    }

    @Test
    public void blankNameShowsTheErrorAndStoresNothing() {
        ((EditText) main.findViewById(R.id.name)).setText("   ");
        // A name of only spaces counts as blank: saving sets the field's error and inserts no row.
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertEquals("Please enter a name", ((EditText) main.findViewById(R.id.name)).getError().toString());
        assertEquals(0, users().getCount());
    }

    @Test
    public void datePickerKeepsMonthLengthsAndNoFutureDate() {
        View dialog = datePicker();
        pick(dialog, R.id.year_picker, 2016);
        pick(dialog, R.id.month_picker, 1);
        NumberPicker day = pick(dialog, R.id.day_picker, 29);
        // February of a leap year gives the day picker 29 days.
        assertEquals(29, day.getMaxValue());
        pick(dialog, R.id.year_picker, 2017);
        // Switching to a common year shrinks the day range to 28, clamps the chosen 29 down to 28
        // and updates the preview text.
        assertEquals(28, day.getMaxValue());
        assertEquals(28, day.getValue());
        assertEquals("February 28th, 2017.", ((TextView) dialog.findViewById(R.id.current_date)).getText().toString());

        Calendar now = Calendar.getInstance();
        // In the current year the month picker stops at this month, and in this month the day
        // picker stops at today, so no future birthday can be chosen.
        pick(dialog, R.id.year_picker, now.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.MONTH), ((NumberPicker) dialog.findViewById(R.id.month_picker)).getMaxValue());
        pick(dialog, R.id.month_picker, now.get(Calendar.MONTH));
        assertEquals(now.get(Calendar.DAY_OF_MONTH), day.getMaxValue());
    }
}
