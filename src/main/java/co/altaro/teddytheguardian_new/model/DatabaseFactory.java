package co.altaro.teddytheguardian_new.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * The app's SQLite storage: users, temperature readings and events. The model classes hold the SQL
 * and take a Helper; the public calls here hand on to them.
 */
public class DatabaseFactory {

    private static final String DATABASE_NAME = "teddy.db";
    private static final int DATABASE_VERSION = 1;
    // setting that keeps the id of the user last saved on the profile screen
    private static final String CURRENT_USER = "CURRENT_USER";

    public static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public SQLiteOpenHelper getDb() {
            return this;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(User.CREATE_TABLE);
            db.execSQL(Temperature.CREATE_TABLE);
            db.execSQL(Event.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;
    private final SharedPreferences preferences;

    public DatabaseFactory(Context context) {
        helper = new Helper(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The user last saved, or the device user (User.def()) when none was.
     */
    public User getCurrentUser() {
        return User.getCurrent(helper, preferences.getLong(CURRENT_USER, User.DEFAULT_ID));
    }

    /**
     * Stores the user (new: insert, stored: update) and makes it the current user.
     */
    public void saveUser(User user) {
        preferences.edit().putLong(CURRENT_USER, User.createUpdate(helper, user)).apply();
    }

    public void saveTemperature(Temperature temperature) {
        Temperature.insert(helper, temperature);
    }

    public List<Event> getAllEvents() {
        return Event.getAll(helper);
    }

    /**
     * @return the stored event, with its id
     */
    public Event saveEvent(Event event) {
        long id = Event.insert(helper, event);
        return new Event(id, event.getTitle(), event.getMessage(), event.getAlarmEnabled(),
                event.getRepeatableEnabled(), event.getStartTime(), event.getRepeatableInterval());
    }

    public void deleteEvent(Event event) {
        Event.delete(helper, event.getId());
    }
}
