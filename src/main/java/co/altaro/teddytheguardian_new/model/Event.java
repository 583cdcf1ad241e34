/*
 * Holds one reminder and the SQL for its table: DatabaseFactory calls insert, delete and getAll
 * with its Helper. insert stores an event whose id is DEFAULT_ID as a new row and updates the row
 * with that id otherwise, so callers keep the returned id to turn a new event into a stored one.
 * The flags are kept as 0/1 ints because SQLite has no boolean column, and the class is
 * Serializable so that an event can travel inside a Bundle or an Intent.
 */
package co.altaro.teddytheguardian_new.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reminder with an optional alarm, which may repeat, and static access to the events table. An
 * id of DEFAULT_ID means the event has not been stored yet.
 */
public class Event implements Serializable {

    private static final String TABLE = "events";

    private static final String ID = "id", TITLE = "title", MESSAGE = "message", ALARM = "alarm_enabled",
            REPEATABLE = "repeatable_enabled", START = "start_time", INTERVAL = "repeatable_interval";

    /**
     * With AUTOINCREMENT, SQLite ids start at 1, so -1 never matches a stored row.
     */
    public static final long DEFAULT_ID = -1;

    /**
     * IF NOT EXISTS lets Helper.onCreate run this statement without failing if the table is
     * already there.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TITLE + " TEXT NOT NULL," +
            MESSAGE + " TEXT NOT NULL," +
            ALARM + " INTEGER NOT NULL," +
            REPEATABLE + " INTEGER NOT NULL," +
            START + " INTEGER NOT NULL," +
            INTERVAL + " INTEGER NOT NULL" + ");";

    private long id;
    private String title;
    private String message;
    // 1 when the alarm is on
    private int alarmEnabled;
    // 1 when the alarm repeats every repeatableInterval
    private int repeatableEnabled;
    // time of the (first) alarm in millis
    private long startTime;
    // in millis
    private long repeatableInterval;

    public Event(long id, String title, String message, int alarmEnabled, int repeatableEnabled, long startTime, long repeatableInterval) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.alarmEnabled = alarmEnabled;
        this.repeatableEnabled = repeatableEnabled;
        this.startTime = startTime;
        this.repeatableInterval = repeatableInterval;
    }

    /**
     * A new event, not yet stored, starting now with no alarm.
     */
    public static Event def() {
        // The start time is the moment of the call, and the interval of 0 goes with repeat off.
        return new Event(DEFAULT_ID, "", "", 0, 0, System.currentTimeMillis(), 0);
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getAlarmEnabled() {
        return alarmEnabled;
    }

    public int getRepeatableEnabled() {
        return repeatableEnabled;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRepeatableInterval() {
        return repeatableInterval;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Inserts an event with DEFAULT_ID, else updates the row with its id.
     * @return the event's id
     */
    static long insert(DatabaseFactory.Helper helper, Event instance) {
        SQLiteDatabase db = helper.getDb().getWritableDatabase();
        // The id is left out of the values: on insert SQLite picks it, and on update it selects
        // the row in the where clause.
        ContentValues cv = new ContentValues();
        cv.put(TITLE, instance.getTitle());
        cv.put(MESSAGE, instance.getMessage());
        cv.put(ALARM, instance.getAlarmEnabled());
        cv.put(REPEATABLE, instance.getRepeatableEnabled());
        cv.put(START, instance.getStartTime());
        cv.put(INTERVAL, instance.getRepeatableInterval());
        long inserted;
        // SQLiteDatabase.insert returns -1 when the row could not be written, which is the same
        // value as DEFAULT_ID.
        if (instance.getId() == DEFAULT_ID)
            inserted = db.insert(TABLE, null, cv);
        else {
            inserted = instance.getId();
            // The update's result is not checked, so the event's own id is returned even when no
            // row has that id.
            db.update(TABLE, cv, ID + " = ?", new String[]{String.valueOf(inserted)});
        }
        // Each insert opens and closes its own connection, so nothing is held open between calls.
        db.close();
        return inserted;
    }

    static void delete(DatabaseFactory.Helper helper, long instanceId) {
        SQLiteDatabase db = helper.getDb().getWritableDatabase();
        db.delete(TABLE, ID + " = ?", new String[]{String.valueOf(instanceId)});
    }

    /**
     * All events, in the order they were created.
     */
    static List<Event> getAll(DatabaseFactory.Helper helper) {
        SQLiteDatabase db = helper.getDb().getReadableDatabase();
        List<Event> ret = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{ID, TITLE, MESSAGE, ALARM, REPEATABLE, START, INTERVAL},
                null, null, null, null, ID);
        while (cursor.moveToNext()) {
            // The column indexes follow the projection above, so the two lists must change
            // together.
            ret.add(new Event(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                    cursor.getInt(4), cursor.getLong(5), cursor.getLong(6)));
        }
        cursor.close();
        return ret;
    }

    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", alarmEnabled=" + alarmEnabled +
                ", repeatableEnabled=" + repeatableEnabled +
                ", startTime=" + startTime +
                ", repeatableInterval=" + repeatableInterval +
                '}';
    }
}
