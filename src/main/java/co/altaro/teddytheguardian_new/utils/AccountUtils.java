package co.altaro.teddytheguardian_new.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored account values.
 */
public class AccountUtils {
    /**
     * @return the stored value, or -1 when none is stored
     */
    public static int getIntValue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }
}
