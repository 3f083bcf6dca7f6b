/*
 * Holds one absence period of a doctor, with a substitute id, and maps it between JSON, a database
 * cursor and ContentValues. Dates are kept as Date objects and stored as yyyy-MM-dd text through
 * the shared ISO_DATEFORMAT, so a round trip keeps only the day. Text that fails to parse becomes
 * a null date. contains tests whether a date lies within the period.
 */
package at.ralnelio.aerzteguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import at.ralnelio.aerzteguide.support.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Vacation
{
    public static final String TABLE = "vacation";
    public static final String ID = "_id";
	public static final String DOCTOR_ID = "doctor_id";
    public static final String SUBSTITUTE_ID = "substitute_id";
    public static final String BEGIN_DATE = "begin_date";
    public static final String END_DATE = "end_date";
    public static final String [] ALL_COLUMNS = { ID, DOCTOR_ID, SUBSTITUTE_ID, BEGIN_DATE, END_DATE };
    /**
     * Dates are stored as yyyy-MM-dd text. DBUtil's vacation filter compares them as strings,
     * which orders them by date.
     */
    public static final String CREATE_TABLE_VACATION = "CREATE TABLE " + TABLE + " ("
                                    + ID + " integer primary key autoincrement, "
                                    + DOCTOR_ID + " integer, "
                                    + SUBSTITUTE_ID + " integer, "
                                    + BEGIN_DATE + " text, "
                                    + END_DATE + " text );";

	public static final SimpleDateFormat ISO_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private long id;
    private long doctorId;
    private long substituteId;
    private Date beginDate;
    private Date endDate;

    public Vacation() {
	}

	/**
	 * optLong gives 0 and optString an empty string when a key is missing, and the empty string
	 * fails to parse, leaving a null date. The id and doctor id stay 0 here, so the doctor id must
	 * be set before saving.
	 */
	public Vacation(JSONObject json) {
		setSubstituteId(json.optLong("VT"));
		setBeginDate(stringToDate(json.optString("BG")));
		setEndDate(stringToDate(json.optString("EN")));
	}

    /**
     * Columns are read by name, so their order in the query does not matter. A missing column
     * throws IllegalArgumentException.
     */
    public Vacation(Cursor cursor) {
        setId(cursor.getLong(cursor.getColumnIndexOrThrow(Vacation.ID)));
		setDoctorId(cursor.getLong(cursor.getColumnIndexOrThrow(Vacation.DOCTOR_ID)));
        setSubstituteId(cursor.getLong(cursor.getColumnIndexOrThrow(Vacation.SUBSTITUTE_ID)));
        setBeginDate(stringToDate(cursor.getString(cursor.getColumnIndexOrThrow(Vacation.BEGIN_DATE))));
        setEndDate(stringToDate(cursor.getString(cursor.getColumnIndexOrThrow(Vacation.END_DATE))));
    }

    /**
     * The id is left out, so the autoincrement key assigns a new one on each insert.
     */
    public ContentValues asContentValues() {
        ContentValues values = new ContentValues();
		values.put(DOCTOR_ID, getDoctorId());
        values.put(SUBSTITUTE_ID, getSubstituteId());
        values.put(BEGIN_DATE, dateToString(getBeginDate()));
        values.put(END_DATE, dateToString(getEndDate()));
        return values;
    }

    /**
     * Null or unparseable text yields null instead of an exception.
     */
    private Date stringToDate(String date) {
        try {
            return ISO_DATEFORMAT.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null date yields null, because the exception from format is caught.
     */
    private String dateToString(Date date) {
        try {
            return ISO_DATEFORMAT.format(date);
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Returns true when the date, after passing through Util.beginOfDay, is neither before
	 * beginDate nor after endDate. Both dates must be non-null.
	 */
	public boolean contains(Date date) {
		date = Util.beginOfDay(date);
		return (!beginDate.after(date) && !endDate.before(date));
	}

	public long getId() {
        return id;
    }

    public void setId(long id) { this.id = id; }

	public long getDoctorId() { return doctorId; }

	public void setDoctorId(long doctorId) { this.doctorId = doctorId; }

    public long getSubstituteId() {
        return substituteId;
    }

    public void setSubstituteId(long substituteId) {
        this.substituteId = substituteId;
    }

    public void setBeginDate(Date date) { this.beginDate = date; }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setEndDate(Date date) { this.endDate = date; }

    public Date getEndDate() {
        return endDate;
    }
}
