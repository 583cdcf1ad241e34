/*
 * Builds display strings for dates and converts between millisecond timestamps and formatted text.
 * Day, month and year integers are packed by format into a space-separated string, which getDate
 * splits back into a month name from string resources, an ordinal day and the year; getDateTime
 * appends the time to that. formatDateTime and dateToMillis each pick a java.text.DateFormat based
 * on whether the device date-format setting is empty, using the context locale from
 * getCurrentLocale in one branch.
 */
package co.altaro.teddytheguardian_new.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import co.altaro.teddytheguardian_new.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * On API 24 and later the first entry of the configuration's locale list is returned; earlier
     * versions only expose the single deprecated locale field.
     */
    public static Locale getCurrentLocale(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Packs the numbers with format and then reparses them, so format's space-separated layout
     * must keep matching the split in the string overload.
     */
    public static String getDate(Context context, int day, int month, int year){
        return getDate(context, format(day, month, year));
    }

    public static String getDate(Context context, String date) {
        // input can be: 'x y z'
        String[] full_date = date.split(" ");
        // Exactly single spaces are expected: fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        int d = Integer.parseInt(full_date[0]);
        int m = Integer.parseInt(full_date[1]);
        int y = Integer.parseInt(full_date[2]);
        String day = "";
        // The mod 100 checks keep 11, 12 and 13 on th, so 1 gives 1st, 12 gives 12th and 22 gives
        // 22nd.
        if (d % 10 == 1 && d % 100 != 11) {day = d+"st";}
        else if (d % 10 == 2 && d % 100 != 12) {day = d+"nd";}
        else if (d % 10 == 3 && d % 100 != 13) {day = d+"rd";}
        else {day = d+"th";}
        String year = ""+y;
        // Stays NA when the month is outside 1 to 12, since no case matches.
        String month = "NA";
        switch (m){
            case 1:
                month = context.getResources().getString(R.string.jan);break;
            case 2:
                month = context.getResources().getString(R.string.feb);break;
            case 3:
                month = context.getResources().getString(R.string.mar);break;
            case 4:
                month = context.getResources().getString(R.string.apr);break;
            case 5:
                month = context.getResources().getString(R.string.may);break;
            case 6:
                month = context.getResources().getString(R.string.june);break;
            case 7:
                month = context.getResources().getString(R.string.july);break;
            case 8:
                month = context.getResources().getString(R.string.aug);break;
            case 9:
                month = context.getResources().getString(R.string.sep);break;
            case 10:
                month = context.getResources().getString(R.string.oct);break;
            case 11:
                month = context.getResources().getString(R.string.nov);break;
            case 12:
                month = context.getResources().getString(R.string.dec);break;
        }
        return month + " " + day + ", " + year + ".";
    }

    public static String getDateTime(Context context, int d, int m, int y, int hh, int mm){
        // Minutes are padded to two digits, so 9 and 5 become "9:05".
        return getDate(context, d, m, y) + " " + hh + ":" + (mm < 10 ? "0" : "") + mm;
    }

    public static String format(int d, int m, int y){
        return "" + d + " " + m + " " + y;
    }

    public static String formatDateTime(Context context, long timeInMillis){
        DateFormat dateFormat;
        // Retrieve the device's date format setting
        String datePattern =
                Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);
        // With no device date format set, the context locale's medium date with its short time is
        // used. Otherwise the default-locale date-time instance is used.
        if (TextUtils.isEmpty(datePattern)) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getCurrentLocale(context));
        } else {
            dateFormat = DateFormat.getDateTimeInstance();
        }
        // DateFormat.format(Object) accepts the boxed long and treats it as a millisecond
        // timestamp.
        return dateFormat.format(timeInMillis);
    }

    public static long dateToMillis(Context context, String date){
        DateFormat dateFormat;
        // Retrieve the device's date format setting
        String datePattern =
                Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);
        // Chooses the format by the same rule as formatDateTime; only whether the setting is empty
        // matters, and its pattern itself is not applied.
        if (TextUtils.isEmpty(datePattern)) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getCurrentLocale(context));
        } else {
            dateFormat = DateFormat.getDateTimeInstance();
        }
        // Stays 0 when parsing fails, so callers cannot tell an unparseable string from the epoch
        // itself.
        long result = 0;
        try {
            Date mDate = dateFormat.parse(date);
            result = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
