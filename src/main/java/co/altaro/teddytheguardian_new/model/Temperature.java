package co.altaro.teddytheguardian_new.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One temperature reading, stored in Celsius, and the static SQLite access for its table. An id
 * equal to DEFAULT_ID means the reading has not been stored yet.
 */
public class Temperature {

	private static final String TABLE = "temperature";

	private static final String ID = "id", 
			USER_ID = "user_id", VALUE = "value", 
			TIME = "time_added", WHAT = "what", MANUAL = "manual"; 

	public static final long DEFAULT_ID = -1;

	/**
	 * The read methods take columns by index, so reordering these columns breaks getAll's SELECT
	 * *.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
											ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
											USER_ID + " INTEGER NOT NULL," + 
											VALUE + " REAL NOT NULL," +
											TIME + " INTEGER NOT NULL," +
											WHAT + " INTEGER NOT NULL," +
											MANUAL + " INTEGER NOT NULL"	+ ");";

	// value for WHAT column. Represents value measured by ambient sensor
	public static final int TEMPERATURE_AMBIENT = 1;
	// value for WHAT column. Represents value measured by object sensor
	public static final int TEMPERATURE_OBJECT = 2;

	/**
	 * Values for the MANUAL column. insert coerces anything else to TEMPERATURE_SENSOR.
	 */
	public static final int TEMPERATURE_SENSOR = 1, TEMPERATURE_MANUAL = 2;

    // id of the DB record
	private long id;
    // user that did the measurement
	private User user;
    // temperature value (in Celsius)
	private double value;
    // When was measurement done
	private long time;
    // TEMPERATURE_AMBIENT or TEMPERATURE_OBJECT
	private int what;
    // was the data entered manually (TEMPERATURE_MANUAL) or measured by device (TEMPERATURE_SENSOR)
	private int manual;

    /**
     * Constructs Temperature object
     * @param id
     * @param user
     * @param value
     * @param time
     * @param what
     * @param manual
     */
	public Temperature(long id, User user, double value, long time, int what, int manual) {
		this.id = id;
		this.user = user;
		this.value = value;
		this.time = time;
		this.what = what;
        this.manual = manual;
	}

	/**
	 * Constructs Temperature object with default id ({@link #DEFAULT_ID})
	 * @param user
	 * @param value
	 * @param time
	 * @param what
	 * @param manual
	 */
	public Temperature(User user, double value, long time, int what, int manual) {
		this(DEFAULT_ID, user, value, time, what, manual);
	}


    /**
     * @return id of DB record
     */
	public long getId() {
		return id;
	}

    /**
     * @return user associated with DB record
     */
	public User getUser() {
		return user;
	}

    /**
     * @return temperatgure value measured on sensor in Celsius (object / ambient depending on what())
     */
	public double getValue() {
		return value;
	}

    /**
     * @return time of the measurement
     */
	public long getTime() {
		return time;
	}

    /**
     * @return WHAT of the measurement: {@link #TEMPERATURE_AMBIENT} or {@link #TEMPERATURE_OBJECT}
     */
	public int getWhat() {
		return what;
	}

    /**
     * @return was DB data entered manually ({@link #TEMPERATURE_MANUAL}) or by sensor ({@link #TEMPERATURE_SENSOR})
     */
	public int getManual() {  return manual; }

    /**
     * Insert a DB record
     * @param helper
     * @param instance
     * @return Inserted id
     */
	static long insert(DatabaseFactory.Helper helper, Temperature instance) {
		SQLiteDatabase db = helper.getDb().getWritableDatabase();
		ContentValues cv = new ContentValues();
		// getUser() must not be null, because only the user's id is stored. A user still on
		// User.DEFAULT_ID stores -1, and User.getCurrent maps that back to the device user.
		cv.put(USER_ID, instance.getUser().getId());
		cv.put(VALUE, instance.getValue());
		cv.put(TIME, instance.getTime());		
		int what;
        //sanitize data to insert to DB
		switch(instance.getWhat()) {
			case TEMPERATURE_AMBIENT:
			case TEMPERATURE_OBJECT:	what = instance.getWhat(); break;
			default:				what = TEMPERATURE_AMBIENT; 
		}
        cv.put(WHAT, what);

        // An unknown MANUAL value is stored as TEMPERATURE_SENSOR.
        int manual = instance.getManual();
        if (manual != Temperature.TEMPERATURE_MANUAL && manual != Temperature.TEMPERATURE_SENSOR)
            manual = Temperature.TEMPERATURE_SENSOR;

        cv.put(MANUAL, manual);

		long inserted;
        //Insert / update
		if (instance.getId() == Temperature.DEFAULT_ID)
			inserted = db.insert(Temperature.TABLE, null, cv);
		else {
			inserted = instance.getId();
			db.update(Temperature.TABLE, cv, ID + " = ?",
		            new String[] { String.valueOf(inserted) });
		}
		db.close();
		return inserted; 
	}

    /**
     * Delete temperature record with given id
     * @param helper
     * @param instanceId
     */
	static void delete(DatabaseFactory.Helper helper, long instanceId) {
		SQLiteDatabase db = helper.getDb().getWritableDatabase();
		// An id with no row deletes nothing.
		db.delete(Temperature.TABLE, ID + " = ?",
	            new String[] { String.valueOf(instanceId) });
	}

    /**
     * Delete all records associated with user
     * @param helper
     * @param user
     */
	static void deleteForUser(DatabaseFactory.Helper helper, User user) {
		// Removes every temperature row of this user, both ambient and object. The users table is
		// not touched.
		long userId = user.getId();
		SQLiteDatabase db = helper.getDb().getWritableDatabase();
		db.delete(Temperature.TABLE, USER_ID + " = ?",
	            new String[] { String.valueOf(userId) });
	}

    /**
     * Get all temperature records (ambient + object)
     * @param helper
     * @return
     */
	static List<Temperature> getAll(DatabaseFactory.Helper helper) {
		SQLiteDatabase db = helper.getDb().getReadableDatabase();
		List<Temperature> ret = new ArrayList<>();
		// Returns both kinds of reading for all users, newest first.
		String selectQuery = "SELECT * FROM " + TABLE + " ORDER BY " + TIME + " DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
	        do {
	        	// Columns are read by position, so this code depends on CREATE_TABLE keeping the
	        	// order id, user_id, value, time_added, what, manual. Each value is read as text
	        	// and then parsed. Each row also runs its own user query through User.getCurrent.
	        	Temperature instance = new Temperature(Long.parseLong(cursor.getString(0)),
	        										User.getCurrent(db, Long.parseLong(cursor.getString(1))),
	        										Double.parseDouble(cursor.getString(2)),
                                                    Long.parseLong(cursor.getString(3)),
                                                    Integer.parseInt(cursor.getString(4)),
                                                    Integer.parseInt(cursor.getString(5)));
	        	ret.add(instance);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
		return ret;
	}

    /**
     * Get all object temperature records for a user
     * @param helper
     * @param user
     * @return
     */
	static List<Temperature> getUserBody(DatabaseFactory.Helper helper, User user) {
		SQLiteDatabase db = helper.getDb().getReadableDatabase();
		List<Temperature> ret = new ArrayList<>();
		Cursor cursor = null;		

		// Returns only this user's object readings, newest first; ambient readings are excluded.
		cursor = db.query(TABLE, new String[] { 
						ID, 
						USER_ID, 
						VALUE, 
						TIME,
						WHAT,
                        MANUAL}, USER_ID + " = ? AND " + Temperature.WHAT + " = ?",
                new String[] { String.valueOf(user.getId()), String.valueOf(TEMPERATURE_OBJECT) }, null,
                null, TIME + " DESC", null);
		
		if (cursor != null) {

			if (cursor.moveToFirst()) {
		        do {
		        	Temperature instance = new Temperature(Long.parseLong(cursor.getString(0)),
							User.getCurrent(db, Long.parseLong(cursor.getString(1))),
							Double.parseDouble(cursor.getString(2)),
                            Long.parseLong(cursor.getString(3)),
                            Integer.parseInt(cursor.getString(4)),
                            Integer.parseInt(cursor.getString(5)));
		        	ret.add(instance);
		        } while (cursor.moveToNext());
		    }
			cursor.close();
		}
		return ret;
	}

    /**
     * Get all object temperature records
     * @param helper
     * @return
     */
	static List<Temperature> getAllBody(DatabaseFactory.Helper helper) {
        SQLiteDatabase db = helper.getDb().getReadableDatabase();
        List<Temperature> ret = new ArrayList<>();
        Cursor cursor = null;

        cursor = db.query(TABLE, new String[] {
                        ID,
                        USER_ID,
                        VALUE,
                        TIME,
                        WHAT,
                        MANUAL}, Temperature.WHAT + " = ?",
                new String[] { String.valueOf(TEMPERATURE_OBJECT) }, null,
                null, TIME + " DESC", null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    Temperature instance = new Temperature(Long.parseLong(cursor.getString(0)),
                            User.getCurrent(db, Long.parseLong(cursor.getString(1))),
                            Double.parseDouble(cursor.getString(2)),
                            Long.parseLong(cursor.getString(3)),
                            Integer.parseInt(cursor.getString(4)),
                            Integer.parseInt(cursor.getString(5)));
                    ret.add(instance);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Get all environment temperature records
     * @param helper
     * @return
     */
    static List<Temperature> getAllAmbient(DatabaseFactory.Helper helper) {
        SQLiteDatabase db = helper.getDb().getReadableDatabase();
        List<Temperature> ret = new ArrayList<>();
        Cursor cursor = null;

        cursor = db.query(TABLE, new String[] {
                        ID,
                        USER_ID,
                        VALUE,
                        TIME,
                        WHAT,
                        MANUAL}, Temperature.WHAT + " = ?",
                new String[] { String.valueOf(TEMPERATURE_AMBIENT) }, null,
                null, TIME + " DESC", null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    Temperature instance = new Temperature(Long.parseLong(cursor.getString(0)),
                            User.getCurrent(db, Long.parseLong(cursor.getString(1))),
                            Double.parseDouble(cursor.getString(2)),
                            Long.parseLong(cursor.getString(3)),
                            Integer.parseInt(cursor.getString(4)),
                            Integer.parseInt(cursor.getString(5)));
                    ret.add(instance);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Format temperature value (with Celsius / Fahrenheit) according to the ext
     * @param value
     * @param ext (machine representation of temperature unit (either Celsius or Fahrenheit)
     * @return
     */
	public static String format(double value, String ext) {
		// The match on "FAHRENHEIT" is exact and case-sensitive; any other ext formats as Celsius.
		// A null ext throws. The value is converted from Celsius first, e.g. 37.0 gives "98.6 ℉".
		if(ext.equals("FAHRENHEIT")) {
			// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
			// The output has one decimal place.
			return String.format(Locale.ENGLISH, "%.1f ℉", celsiusToFahrenheit(value));
		} else {
			return String.format(Locale.ENGLISH, "%.1f ℃", value);
		}
	}

	/**
	 * Add Celsius or Fahrenheit to raw double temperature value
	 * @param value
	 * @param ext
	 * @return
	 */
	public static String withExtension(double value, String ext) {
		// Unlike format, this does no conversion, so the value must already be in the target unit.
		// withExtension(37.0, "FAHRENHEIT") gives "37.0 ℉".
		if(ext.equals("FAHRENHEIT")) {
			return String.format(Locale.ENGLISH, "%.1f ℉", value);
		} else {
			return String.format(Locale.ENGLISH, "%.1f ℃", value);
		}
	}

	/**
	 * Get temperature unit string (either celsius or fahrenheit)
	 * @param ext
	 * @return
	 */
	public static String extension(String ext) {
		if(ext.equals("FAHRENHEIT")) {
			return "℉";
		} else {
			return "℃";
		}
	}

	/**
	 * Example: 37.0 gives 98.6, 0 gives 32, and -40 gives -40.
	 */
	public static double celsiusToFahrenheit(double value) {
		return 1.8 * value + 32;
	}

	/**
	 * Inverse of celsiusToFahrenheit: 98.6 gives 37.0, up to floating-point rounding.
	 */
	public static double fahrenheitToCelsius(double value) {
		return (value - 32.0) / 1.8;
	}

	/**
	 * Turns a stored Celsius value into the display unit as a number, without formatting. It uses
	 * the same "FAHRENHEIT" test as format.
	 */
	public static double scaled(double value, String ext) {
		if(ext.equals("FAHRENHEIT")) {
			return celsiusToFahrenheit(value);
		} else {
			return value;
		}
	}

	@Override
	public String toString() {
		return "Temperature{" +
				"id=" + id +
				", user=" + user +
				", value=" + value +
				", time=" + time +
				", what=" + what +
				", manual=" + manual +
				'}';
	}
}
