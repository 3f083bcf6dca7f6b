/*
 * Opens and versions the app's SQLCipher database through one shared helper. getInstance loads the
 * native libraries once and builds the helper on the application context. onCreate builds the
 * current schema in one pass: the doctor table, one two-column attribute table for each name in
 * ATTRIBUTE_TABLES, and the vacation, image and video tables. onUpgrade brings older files forward
 * step by step and then resets the stored last-update value. DBUtil builds its queries from the
 * table and column names declared here.
 */
package at.ralnelio.aerzteguide.model;

import android.content.Context;
import android.util.Log;

import at.ralnelio.aerzteguide.support.Prefs;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper
{
    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    private static DBHelper sInstance;

    /**
     * Returns a {@link DBHelper} shared instance.
     * Each call requires a valid {@link Context}.
     *
     * @param context Used to acquire the application context, load the SQLCipher libraries and create the instance.
     * @return DBHelper shared instance
     */
    public static DBHelper getInstance(final Context context) {
        if (sInstance == null) {
            // The SQLCipher native libraries must be loaded before any database object is created,
            // so this happens together with the first construction. Only the application context
            // is kept, so the helper holds no Activity.
            SQLiteDatabase.loadLibs(context.getApplicationContext());
            sInstance = new DBHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Raising this runs onUpgrade on existing files, and onCreate runs only for fresh installs.
     * Each new upgrade step must therefore reach the same schema that onCreate builds.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "aerzte_guide";

    public static final String DOCTOR_ID = "doctor_id";
    public static final String DIPLOMA_ATTRIBUTE_TABLE = "doctor_diploma";
    public static final String AREA_ATTRIBUTE_TABLE = "doctor_area";
    public static final String ICON_ATTRIBUTE_TABLE = "doctor_icon";
    public static final String INSURANCE_ATTRIBUTE_TABLE = "doctor_insurance";
    public static final String LANGUAGE_ATTRIBUTE_TABLE = "doctor_language";
    public static final String SPECIALTY_ATTRIBUTE_TABLE = "doctor_specialty";
    public static final String ATTRIBUTE_NAME = "attribute_name";
    /**
     * Every attribute table has the same two columns, DOCTOR_ID and ATTRIBUTE_NAME. onCreate,
     * deleteAllDoctors and deleteAllAttributes all loop over this array.
     */
    public static final String [] ATTRIBUTE_TABLES = {DIPLOMA_ATTRIBUTE_TABLE, AREA_ATTRIBUTE_TABLE, ICON_ATTRIBUTE_TABLE, INSURANCE_ATTRIBUTE_TABLE, LANGUAGE_ATTRIBUTE_TABLE, SPECIALTY_ATTRIBUTE_TABLE};

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Columns open_D_S hold opening hours. D is a Calendar.DAY_OF_WEEK value from 1 to 7, and
        // S from 0 to 3 forms two intervals per day in minutes after midnight. findDoctors treats
        // each interval's start as inclusive and its end as exclusive.
        String createSql = "CREATE TABLE doctor (_id integer primary key, other_phone text, image_description text, district text, image_url text, image_title text, appellation text, name_supplement text, email text, phone text, phone2 text, fax text, gender text, highlight integer, latitude real, longitude real,country_code text, country text, last_name text, city text, zip_code text, street text, prefix text, postfix text, first_name text, web_site text, additional_lines text, open_1_0 integer, open_1_1 integer, open_1_2 integer, open_1_3 integer, open_2_0 integer, open_2_1 integer, open_2_2 integer, open_2_3 integer, open_3_0 integer, open_3_1 integer, open_3_2 integer, open_3_3 integer, open_4_0 integer, open_4_1 integer, open_4_2 integer, open_4_3 integer, open_5_0 integer, open_5_1 integer, open_5_2 integer, open_5_3 integer, open_6_0 integer, open_6_1 integer, open_6_2 integer, open_6_3 integer, open_7_0 integer, open_7_1 integer, open_7_2 integer, open_7_3 integer, distance long, favorite integer, online_reservation text, opening_hours_text text );";
        sqLiteDatabase.execSQL(createSql);

        for (String table : ATTRIBUTE_TABLES)
            sqLiteDatabase.execSQL("CREATE TABLE " + table + " ( doctor_id integer, attribute_name text );");

        sqLiteDatabase.execSQL(Vacation.CREATE_TABLE_VACATION);
        sqLiteDatabase.execSQL("CREATE TABLE image (_id integer primary key autoincrement, doctorId integer, url text, title text, copyright text, width integer, height integer, order_ integer );");
        sqLiteDatabase.execSQL("CREATE TABLE video (_id integer primary key autoincrement, doctorId integer, url text, title text, copyright text, width integer, height integer, preview_url text, order_ integer );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(DBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Steps are cumulative. A file at version 1 runs both blocks, and one at version 2 runs
        // only the second.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("CREATE TABLE image (_id integer primary key autoincrement, doctorId integer, url text, title text, copyright text, width integer, height integer, order_ integer );");
            sqLiteDatabase.execSQL("CREATE TABLE video (_id integer primary key autoincrement, doctorId integer, url text, title text, copyright text, width integer, height integer, preview_url text, order_ integer );");
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("ALTER TABLE doctor ADD COLUMN online_reservation TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE doctor ADD COLUMN opening_hours_text TEXT;");
        }

        // After any upgrade, the stored last-update value is set back to 0.
        Prefs prefs = new Prefs();
        prefs.setLastUpdate(0l, null);
    }
}
