package co.altaro.teddytheguardian_new.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import co.altaro.teddytheguardian_new.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user profile plus static access to the users table. An instance whose id is DEFAULT_ID stands
 * for the device itself, not a stored user.
 */
public class User implements Serializable {

    public static final String TABLE = "users";

    public static final String ID = "id", NAME = "name", GENDER = "gender", BIRTHDAY = "birthday", IMAGE = "picture";

    public static final long DEFAULT_ID = -1;

    /**
     * Every column is NOT NULL. An unset picture is stored as an empty string, which
     * getProfilePicture treats as no picture.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            NAME + " TEXT NOT NULL," +
            GENDER + " INTEGER NOT NULL," +
            BIRTHDAY + " TEXT NOT NULL," +
            IMAGE + " TEXT NOT NULL" + ");";

    private long id;
    private String name;
    private int gender;
    private String birthday;
    private String picture;

    /**
     * Represent Teddy device user in software
     * @param id the primary key
     * @param name
     * @param gender either {@link co.altaro.teddytheguardian_new.model.Gender#FEMALE} or {@link co.altaro.teddytheguardian_new.model.Gender#MALE}
     * @param birthday string in format dd mm yyyy
     * @param picture path to a profile picture
     */
    public User(long id, String name, int gender, String birthday, String picture) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.birthday = birthday;
        this.picture = picture;
    }

    /**
     * Represent Teddy device user. Use default id which stands for Teddy deivce itself. Should be used only before inserting into DB.
     * @param name
     * @param gender
     * @param birthday
     * @param picture
     */
    public User(String name, int gender, String birthday, String picture) {
        // Only for users not yet stored; createUpdate inserts these.
        this(DEFAULT_ID, name, gender, birthday, picture);
    }

    /**
     * @return id of data
     */
    public long getId() {
        return id;
    }

    /**
     * @return user name
     */
    public String getName() {
        return name;
    }

    /**
     * @return user name (or "Teddy The Guardian" if the user.id == User.DEFAULT_ID)
     */
    public String getDisplayName() {
        // The device user from def() has an empty name, so a fixed label is shown instead.
        if(id == User.DEFAULT_ID)
            return "Teddy The Guardian";
        return name;
    }

    /**
     * @return Gender  of user ({@link co.altaro.teddytheguardian_new.model.Gender#MALE} or {@link co.altaro.teddytheguardian_new.model.Gender#FEMALE})
     */
    public int getGender() {
        return gender;
    }

    /**
     * @return birthday string in format dd mm yyyy (example: 19 2 2017)
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * @return path to profile picture
     */
    public String getPicture() {
        return picture;
    }

    public void setName(String name) {this.name = name;}

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {this.birthday = birthday;}

    public void setPicture(String picture) {this.picture = picture;}

    /**
     * Get appropriate profile picture associated with this user
     * @param context
     * @return
     */
    public Bitmap getProfilePicture(Context context) {
        // The device user always gets the bundled icon. Other users with an empty picture path get
        // the default image for their gender.
        if(id == User.DEFAULT_ID) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.teddy_ikona);
        } else {
            if(picture.equals("")) {
                if(gender == Gender.FEMALE)
                    return BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.girl);
                else
                    return BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.boy);
            } else {
                return getImageFromFile(context);
            }
        }
    }

    /**
     * Get profile picture associated with this user without the Teddy device check.
     * Returns the default gender picture if no picture is set.
     * @param context
     * @param dummy
     * @return
     */
    public Bitmap getProfilePicture(Context context, boolean dummy) {
        // Skips the DEFAULT_ID check. getImageFromFile calls this after clearing picture, so the
        // empty-path branch is taken and the file is not read again.
        if(picture.equals("")) {
            if(gender == Gender.FEMALE)
                return BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.girl);
            else
                return BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.boy);
        } else {
            return getImageFromFile(context);
        }
    }

    /**
     * Decodes image from file and rotates it according to its exif orientation
     * @param context
     * @return
     */
    private Bitmap getImageFromFile(Context context) {
        File imgFile = new File(picture); // file from existing picture

        Bitmap bitmap = null;

        if(imgFile.exists() && (bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath())) != null) { // convert to bitmap
            try {
                // If EXIF cannot be read, the decoded bitmap is returned without rotation.
                ExifInterface exif = new ExifInterface(picture); // read exif datas from picture

                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); // read the rotation info
                int rotationInDegrees = exifToDegrees(rotation); // convert exif orientation to rotation

                Matrix matrix = new Matrix(); // init the matrix object
                if (rotation != 0f)
                    matrix.preRotate(rotationInDegrees); // apply the degrees to matrix

                // Create the rotated bitmap
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.d("picturelog", e.toString());
            }
        } else { // couldn't load or decode image from file with path at picture so use default
            // The path is cleared only on this instance, not in the database. Later calls on this
            // object go straight to the gender default.
            picture = "";
            bitmap = getProfilePicture(context, true); // use default
        }

        return bitmap;
    }

    /**
     * Converts exif Interface orientation to degrees
     * @param orientation
     * @return
     */
    private static int exifToDegrees(int orientation) {
        // Any orientation other than the three plain rotations, including the flipped ones, maps
        // to 0 degrees.
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            degrees = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            degrees = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            degrees = 270;

        return degrees;
    }

    /**
     * Get user object which stands for Teddy device itself
     * @return
     */
    public static User def() {
        // Stands for the device user. It has an empty name and picture, female gender, and the
        // same fallback birthday that the insert and update methods store.
        return new User("", Gender.FEMALE, "1 1 2010", "");
    }

    static User getCurrent(DatabaseFactory.Helper helper, long id){
        SQLiteDatabase db = helper.getDb().getReadableDatabase();
        return getCurrent(db, id);
    }

    public static User getCurrent(SQLiteDatabase db, long id) {
        User user;
        Cursor cursor = null;

        // DEFAULT_ID never queries the table and returns a fresh def() user. This is how
        // temperature rows with user_id -1 are resolved.
        if (id == User.DEFAULT_ID)
            return User.def();

        cursor = db.query(TABLE, new String[]{
                        ID,
                        NAME,
                        GENDER,
                        BIRTHDAY,
                        IMAGE}, ID + " = ?",
                new String[]{String.valueOf(id)}, null,
                null, null, null);

        // An id with no row, such as a deleted user's, falls back to def() too.
        if (cursor != null && cursor.moveToFirst()) {
            // Columns are read by position, in the order of the projection above.
            user = new User(
                    Long.parseLong(cursor.getString(0)),
                    cursor.getString(1),
                    Integer.parseInt(cursor.getString(2)),
                    cursor.getString(3),
                    cursor.getString(4));
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();
            user = User.def();
        }

        return user;
    }

    /**
     * Unlike insertUser, this writes the id explicitly, so a user can be stored under a given key.
     * If that id already exists, the primary key rejects the row and db.insert returns -1.
     */
    static long insertUserWithId(DatabaseFactory.Helper helper, User instance){
        SQLiteDatabase db = helper.getDb().getWritableDatabase();
        ContentValues cv = new ContentValues();
        long inserted;

        cv.put(ID, instance.getId());
        cv.put(NAME, instance.getName());
        int gender = instance.getGender();
        // A gender other than FEMALE or MALE is stored as FEMALE.
        if (gender != Gender.FEMALE && gender != Gender.MALE) {
            gender = Gender.FEMALE;
        }
        cv.put(GENDER, gender);
        String birth = instance.getBirthday();
        // Only the count of space-separated parts is checked. "19 2 2017" passes, while
        // "19.2.2017" or an extra space is replaced by the default birthday.
        String[] parts = birth.split(" ");
        if (parts.length != 3)
            birth = "1 1 2010";
        cv.put(BIRTHDAY, birth);
        cv.put(IMAGE, instance.getPicture());
        inserted = db.insert(User.TABLE, null, cv);

        db.close();

        return inserted;
    }

    static long createUpdate(DatabaseFactory.Helper helper, User instance){
        // New users are inserted and get an AUTOINCREMENT id; others are updated
        // and keep their own id.
        return (instance.getId() == DEFAULT_ID) ?
                insertUser(helper.getDb().getWritableDatabase(), instance) :
                updateUser(helper.getDb().getWritableDatabase(), instance);
    }

    private static long insertUser(SQLiteDatabase db, User instance) {
        ContentValues cv = new ContentValues();
        long inserted;
        cv.put(NAME, instance.getName());
        int gender = instance.getGender();
        if (gender != Gender.FEMALE && gender != Gender.MALE) {
            gender = Gender.FEMALE;
        }
        cv.put(GENDER, gender);
        String birth = instance.getBirthday();
        String[] parts = birth.split(" ");
        if (parts.length != 3)
            birth = "1 1 2010";
        cv.put(BIRTHDAY, birth);
        cv.put(IMAGE, instance.getPicture());
        inserted = db.insert(User.TABLE, null, cv);

        db.close();

        return inserted;
    }

    private static long updateUser( SQLiteDatabase db, User instance){
        long userId = instance.getId();
        ContentValues cv = new ContentValues();
        cv.put(NAME, instance.getName());
        int gender = instance.getGender();
        if (gender != Gender.FEMALE && gender != Gender.MALE) {
            gender = Gender.FEMALE;
        }
        cv.put(GENDER, gender);
        String birth = instance.getBirthday();
        String[] parts = birth.split(" ");
        if (parts.length != 3)
            birth = "1 1 2010";
        cv.put(BIRTHDAY, birth);
        cv.put(IMAGE, instance.getPicture());
        db.update(User.TABLE, cv, ID + " = ?",
                new String[]{String.valueOf(userId)});

        db.close();

        return userId;
    }

    /**
     * Removes only the user row. Temperature.deleteForUser is the method that removes that user's
     * readings.
     */
    static void delete(DatabaseFactory.Helper helper, User user){
        SQLiteDatabase db = helper.getDb().getWritableDatabase();
        db.delete(User.TABLE, ID + " = ?",
                new String[] { String.valueOf(user.getId()) });
    }

    static List<User> getAll(DatabaseFactory.Helper helper){
        SQLiteDatabase db = helper.getDb().getReadableDatabase();
        List<User> ret = new ArrayList<>();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them. Columns
        // are read by CREATE_TABLE order.
        String selectQuery = "SELECT * FROM " + TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                User instance = new User(
                        Long.parseLong(cursor.getString(0)),
                        cursor.getString(1),
                        Integer.parseInt(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getString(4));
                ret.add(instance);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }

    @Override
    public String toString(){
        return "User{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", gender=" + gender +
                ", birthday='" + birthday + '\'' +
                ", picture='" + picture + '\'' +
                '}';
    }

}
