/*
 * Reads and writes doctors and their linked rows in the database that DBHelper builds. Each
 * instance takes a writable handle from the shared helper when it is constructed.
 * insertOrUpdateDoctor writes the doctor row and then replaces its attribute, vacation, image and
 * video rows. deleteDoctor and deleteAllDoctors remove the linked rows before the doctor rows.
 * findDoctors turns a SearchFilter into one SQL string with positional arguments, the getX methods
 * read linked rows back into lists, and refreshDistances rewrites every doctor's distance column
 * from a given location.
 */
package at.ralnelio.aerzteguide.model;

import android.content.ContentValues;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import at.ralnelio.aerzteguide.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Provides access to a database
 */
public class DBUtil
{
	private static final String TAG = "DBUtil";

	private DBHelper mDbHelper;
	private SQLiteDatabase mDatabase;

	public DBUtil() {
		mDbHelper = DBHelper.getInstance(App.getContext());
		// Opens the database through the shared helper, so all DBUtil instances hold handles from
		// the same helper.
		mDatabase = mDbHelper.getWritableDatabase(TAG);
	}

	/**
	 * Closes the helper shared by every DBUtil instance, not just this instance's handle.
	 */
	public void close() {
		mDbHelper.close();
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public boolean insertOrUpdateDoctor(Doctor doctor) {
		try {
			ContentValues values = doctor.asContentValues();

			// Try to update existing record
			int count = mDatabase.update("doctor", values, "_id = ? ", new String[] {Long.toString(doctor.getId()) });
			// update returns the number of matched rows. A count of 0 means no row with this _id
			// exists yet, so the values are inserted instead.
			if (count == 0)
			{
				// Else insert new record
				if (mDatabase.insert("doctor", null, values) == -1) {
					// insert returns -1 on failure, and nothing further is written in that case.
					return false;
				}
			}

			// If update or insert were successful...
			if (count > 0) {
				// Only an existing doctor can have old attribute rows, so these are cleared before
				// the fresh set is written. Without this, each save would add duplicate attribute
				// rows.
				deleteAllAttributes(doctor.getId());
			}
			// A null attribute array is skipped, so the doctor then has no rows in that table.
			insertAttributes(doctor, doctor.getDiplomas(), DBHelper.DIPLOMA_ATTRIBUTE_TABLE);
			insertAttributes(doctor, doctor.getAreas(), DBHelper.AREA_ATTRIBUTE_TABLE);
			insertAttributes(doctor, doctor.getIcons(), DBHelper.ICON_ATTRIBUTE_TABLE);
			insertAttributes(doctor, doctor.getInsurances(), DBHelper.INSURANCE_ATTRIBUTE_TABLE);
			insertAttributes(doctor, doctor.getLanguages(), DBHelper.LANGUAGE_ATTRIBUTE_TABLE);
			insertAttributes(doctor, doctor.getSpecialties(), DBHelper.SPECIALTY_ATTRIBUTE_TABLE);

			// Update vacations list
			deleteAllVacations(doctor.getId());
			// insertVacations stores each Vacation under its own doctorId, which must match this
			// doctor for the next deleteAllVacations to find it.
			insertVacations(doctor.getVacations());

			// Update images list
			deleteAllImages(doctor.getId());
			insertImages(doctor.getImages());

			// Update videos list
			deleteAllVideos(doctor.getId());
			insertVideos(doctor.getVideos());

			return true;
		} catch (Exception e) {
			Log.e(TAG, "Inserting/Updating doctor failed", e);
			// Any exception is logged and reported to the caller as false.
			return false;
		}
	}

	/**
	 * Removes the linked rows first, then the doctor row. Returns the number of doctor rows
	 * deleted, which is 0 if no row had this id.
	 */
	public int deleteDoctor(long id) {
		deleteAllAttributes(id);
		deleteAllVacations(id);
        deleteAllImages(id);
        deleteAllVideos(id);
		return mDatabase.delete("doctor", "_id = " + id, null);
	}

	/**
	 * Empties every table that DBHelper creates, clearing the linked tables before the doctor
	 * table.
	 */
	public void deleteAllDoctors() {
		// Delete all records from the helper tables
		for(String attributeTable : DBHelper.ATTRIBUTE_TABLES)
			mDatabase.delete(attributeTable, null, null);

		// Delete all vacations
		mDatabase.delete(Vacation.TABLE, null, null);

        // Delete all images
        mDatabase.delete("image", null, null);

        // Delete all videos
        mDatabase.delete("video", null, null);

		// Delete all records from the main table
		mDatabase.delete("doctor", null, null);
	}

	public Doctor getDoctor(long id) {
		Doctor doctor = null;
		Cursor cursor = null;
		try {
			String[] selectionArgs = new String[]{Long.toString(id)};
			cursor = mDatabase.query("doctor", Doctor.ALL_COLUMNS, "_id = ?", selectionArgs, null, null, null);
			// Returns null when no row has this id or the query throws. The finally block closes
			// the cursor on every path.
			if (cursor.moveToFirst())
				doctor = new Doctor(cursor, 1);
		} catch (Exception e) { e.printStackTrace(); }
		finally { if (cursor != null) cursor.close(); }
		return doctor;
	}

	/**
	 * Search criteria for findDoctors. A field left null or empty adds no condition. The class is
	 * Serializable, so a filter can be written out and read back whole.
	 */
	public static class SearchFilter implements Serializable {
		private static final long serialVersionUID = 1L;

		public String search;
		public String zipOrCity;
		public String area;
		public String district;
		public String insurance;
		public String[] icons;
		public String gender;
		public String language;
        public int openAtType;
		public Date openAt;
        public boolean onlineReservation;

        /**
         * Values for openAtType; reset sets OFFICE_HOURS_ANY.
         */
        public static final int OFFICE_HOURS_ANY = 0;
        public static final int OFFICE_HOURS_NOW = 1;
        public static final int OFFICE_HOURS_IN_1_HOUR = 2;
        public static final int OFFICE_HOURS_OTHER = 3;

        /**
         * Clears every criterion back to the state that adds no condition in findDoctors.
         */
        public void reset() {
			search = null;
			zipOrCity = null;
			area = null;
			district = null;
			insurance = null;
			icons = null;
			gender = null;
			language = null;
			openAtType = OFFICE_HOURS_ANY;
			openAt = null;
            onlineReservation = false;
		}

		/**
		 * Each selected icon counts one, and a non-empty language counts one more. For example, 2
		 * icons and a language give 3, while null icons and no language give 0.
		 */
		public int getExtendedCount() {
			int count = 0;
			if (icons != null)
				count += icons.length;
			if (!TextUtils.isEmpty(language))
				++count;

			return count;
		}
	}

	/**
	 * Finds doctors in the database matching the filter data
	 * @param filter filter object
	 * @param orderClause SQL for order by
	 * @return cursor with found doctors
	 */
	public android.database.Cursor findDoctors(SearchFilter filter, String orderClause) {
		// Joins are added to query and conditions to where. Placeholders appear in the final SQL
		// in the order the conditions are appended, so args must be added in exactly that order.
		// The joins themselves add no placeholders.
		StringBuilder query = new StringBuilder("SELECT d.* FROM doctor AS d");
		// (1=1) lets every later condition start with AND, and leaves the query unfiltered when no
		// field is set.
		StringBuilder where = new StringBuilder(" (1=1) ");
		List<String> args = new ArrayList<String>();

        // Search
		if (!TextUtils.isEmpty(filter.search)) {
			where.append(" AND (appellation LIKE ?) ");
			// Matches the text anywhere in appellation. Any % or _ inside the search text also
			// acts as a LIKE wildcard.
			args.add("%" + filter.search + "%");
		}

        // PLZ
		if (!TextUtils.isEmpty(filter.zipOrCity)) {
			where.append(" AND ((zip_code LIKE ?)");
			where.append(" OR (city LIKE ?))");
			// The same value is bound twice, once for each placeholder.
			args.add("%" + filter.zipOrCity + "%");
			args.add("%" + filter.zipOrCity + "%");
		}

        // District
        if (!TextUtils.isEmpty(filter.district)) {
            where.append(" AND (district = ?)");
            args.add(filter.district);
        }

        // Area
		if (!TextUtils.isEmpty(filter.area)) {
			// The condition on attr.attribute_name drops doctors without a matching row, so only
			// doctors with this area remain.
			query.append(" LEFT JOIN ").append(DBHelper.AREA_ATTRIBUTE_TABLE).append(" attr ON (d._id = attr.").append(DBHelper.DOCTOR_ID).append(") ");
			where.append(" AND (attr.").append(DBHelper.ATTRIBUTE_NAME).append(" = ?) ");
			args.add(filter.area);
		}

        // Kasse
		if (!TextUtils.isEmpty(filter.insurance)) {
			query.append(" LEFT JOIN ").append(DBHelper.INSURANCE_ATTRIBUTE_TABLE).append(" ins ON (d._id = ins.").append(DBHelper.DOCTOR_ID).append(") ");
			where.append(" AND (ins.").append(DBHelper.ATTRIBUTE_NAME).append(" = ?) ");
			args.add(filter.insurance);
		}

        // Icons: only doctors having all selected icons
		if ((filter.icons != null) && (filter.icons.length > 0))
		{
			// Builds SELECT doctor_id FROM the icon table WHERE name = ? OR name = ? ... GROUP BY
			// doctor_id HAVING COUNT(*) = n. With icons {A, B}, a doctor passes only with rows for
			// both names, giving a count of 2. The count reaches n only when each selected name
			// matches one stored row per doctor.
			StringBuilder iconWhere = new StringBuilder("SELECT ");
			iconWhere.append(DBHelper.DOCTOR_ID).append(" FROM ").append(DBHelper.ICON_ATTRIBUTE_TABLE).append(" WHERE ");
			boolean first = true;
			for (String icon : filter.icons)
			{
				if (!first) iconWhere.append(" OR ");
				iconWhere.append(DBHelper.ATTRIBUTE_NAME).append(" = ?");
				args.add(icon);
				first = false;
			}
			iconWhere = iconWhere.append(" GROUP BY ").append(DBHelper.DOCTOR_ID).append(" HAVING COUNT(*) = ").append(filter.icons.length);
			where = where.append(" AND (d._id IN (");
			where.append(iconWhere);
			where.append(")) ");
		}

        // nur mit Terminreservierung
        if (filter.onlineReservation) {
            where.append(" AND (online_reservation IS NOT NULL)");
        }

        // Geschlecht
		if (filter.gender != null) {
			where.append(" AND ( gender = ? )");
			// Gender is checked only for null, unlike the other text fields, so an empty string
			// filters on gender = ''.
			args.add(filter.gender);
		}

        // Sprache
		if (!TextUtils.isEmpty(filter.language)) {
			query.append(" LEFT JOIN ").append(DBHelper.LANGUAGE_ATTRIBUTE_TABLE).append(" lang ON (d._id = lang.").append(DBHelper.DOCTOR_ID).append(") ");
			where.append(" AND (lang.").append(DBHelper.ATTRIBUTE_NAME).append(" = ?) ");
			args.add(filter.language);
		}

		// Open at the given time and not on vacation that day
		if (filter.openAt != null)
		{
			// Converts openAt, in the default time zone, to a day and a minute count. Example: a
			// Tuesday at 14:30 gives day 3 and time 870 (14 * 60 + 30). The condition then holds
			// if OPEN_3_0 <= 870 < OPEN_3_1, or if OPEN_3_2 <= 870 < OPEN_3_3. SQLite column names
			// are case-insensitive, so OPEN_ matches the open_ columns.
			Calendar cal = Calendar.getInstance();
			cal.setTime(filter.openAt);
			int day = cal.get(Calendar.DAY_OF_WEEK);
			String time = Integer.toString((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE));

            where.append(" AND  (");
            where.append(" ( OPEN_" + day + "_0 <= ? AND OPEN_" + day + "_1 > ? ) ");
            where.append(" OR ");
            where.append(" ( OPEN_" + day + "_2 <= ? AND OPEN_" + day + "_3 > ? ) ");
            where.append(" ) ");
			args.add(time);
			args.add(time);
			args.add(time);
			args.add(time);

			// yyyy-MM-dd text sorts in date order, so the subselect's <= and >= on the stored text
			// find vacations that cover this day, with both ends included. A doctor passes only
			// when that count is 0.
			String date = Vacation.ISO_DATEFORMAT.format(filter.openAt);
			where.append(" AND ( 0 = ").append(VACATION_FILTER_SUBSELECT).append(" ) ");
			args.add(date);
			args.add(date);
		}

        // WHERE-Klausel fertig machen
        query.append(" WHERE ").append(where.toString());

        // ORDER-Klausel
		if (orderClause != null) {
			// orderClause is appended exactly as given, without placeholders.
			query.append(" ORDER BY ").append(orderClause);
		}

		// Ergebnis list
		return mDatabase.rawQuery(query.toString(), args.toArray(new String[0]));
	}

	public List<String> getDiplomas(Doctor doctor) {
		// The attribute getters pass a null doctor through to getAttributeNames, which then lists
		// names across all doctors.
		return getAttributeNames(DBHelper.DIPLOMA_ATTRIBUTE_TABLE, doctor);
	}

	public List<String> getAreas(Doctor doctor) {
		return getAttributeNames(DBHelper.AREA_ATTRIBUTE_TABLE, doctor);
	}

	public List<String> getDistricts() {
		// Returns the distinct districts of all doctors, sorted by district, with null and empty
		// values left out.
		Cursor cursor = mDatabase.query(true, "doctor", new String[]{"district"}, null, null, null, null, "district", null);
        List<String> attributes = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
            if (!TextUtils.isEmpty(cursor.getString(0)))
    			attributes.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return attributes;
	}

	public List<String> getInsurances(Doctor doctor) {
		return getAttributeNames(DBHelper.INSURANCE_ATTRIBUTE_TABLE, doctor);
	}

	public List<String> getIcons(Doctor doctor) {
		return getAttributeNames(DBHelper.ICON_ATTRIBUTE_TABLE, doctor);
	}

	public List<String> getLanguages(Doctor doctor) {
		return getAttributeNames(DBHelper.LANGUAGE_ATTRIBUTE_TABLE, doctor);
	}

	public List<String> getSpecialties(Doctor doctor) {
		return getAttributeNames(DBHelper.SPECIALTY_ATTRIBUTE_TABLE, doctor);
	}

	public List<Vacation> getVacations(Doctor doctor) {
		// Returns null for a null doctor. Otherwise returns that doctor's vacations ordered by
		// begin date, which may be an empty list.
		if (doctor == null)
			return null;

		List<Vacation> vacations = new ArrayList<Vacation>();
		String query = "SELECT * FROM " + Vacation.TABLE + " WHERE " + Vacation.DOCTOR_ID + "=?  ORDER BY " + Vacation.BEGIN_DATE + " ASC";
		Cursor cursor = mDatabase.rawQuery(query, new String[]{Long.toString(doctor.getId())});
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			vacations.add(new Vacation(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return vacations;
	}

    public List<Image> getImages(Doctor doctor) {
        if (doctor == null)
            return null;

        List<Image> images = new ArrayList<Image>();
        // Rows come back ordered by order_ ascending. Images and videos link to the doctor through
        // the doctorId column rather than doctor_id.
        String query = "SELECT * FROM image WHERE doctorId=?  ORDER BY order_ ASC";
        Cursor cursor = mDatabase.rawQuery(query, new String[]{Long.toString(doctor.getId())});
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            images.add(new Image(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return images;
    }

    public List<Video> getVideos(Doctor doctor) {
        if (doctor == null)
            return null;

        List<Video> videos = new ArrayList<Video>();
        String query = "SELECT * FROM video WHERE doctorId=?  ORDER BY order_ ASC";
        Cursor cursor = mDatabase.rawQuery(query, new String[]{Long.toString(doctor.getId())});
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            videos.add(new Video(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return videos;
    }

    /**
     * Stores the straight-line distance in meters from location to each doctor's coordinates,
     * truncated to a whole number. For example, 1234.7 m is stored as 1234.
     */
    public void refreshDistances(Location location) {
        Log.d(TAG, "Refreshing distances to " + location);
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // results and values are reused for every row, and distanceBetween writes its distance
        // into results[0].
        float[] results = new float[1];
        ContentValues values = new ContentValues();

		Cursor cursor = mDatabase.rawQuery("SELECT _id, latitude, longitude FROM doctor", null);
		// All updates run in one transaction, which commits only if the loop finishes.
		// endTransaction and the cursor close run on every path.
		mDatabase.beginTransaction();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				long id = cursor.getLong(0);
				Location.distanceBetween(lat, lng, cursor.getDouble(1), cursor.getDouble(2), results);
				values.put("distance", (long)results[0]);
				mDatabase.update("doctor", values, "_id = ? ", new String[] {Long.toString(id) });
				cursor.moveToNext();
			}
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
			cursor.close();
		}
	}

    public android.database.Cursor findFavorites(String order) {
        // Selects doctors with favorite = 1, ordered by the raw order text when one is given.
        String whereClause = "favorite = 1 ";
        if (order != null)
            whereClause += " ORDER BY " + order;

        return mDatabase.rawQuery("SELECT * FROM doctor WHERE " + whereClause, null);
    }

	/* PRIVATE HELPER METHODS */

	private static final String VACATION_FILTER_SUBSELECT = "(SELECT COUNT(*) FROM vacation WHERE doctor_id = d._id AND begin_date <= ? AND end_date >= ?)";

	/**
	 * With a null doctor, lists distinct names across the whole table; otherwise lists only that
	 * doctor's names. Results are sorted ascending, and null or blank names such as "  " are
	 * dropped.
	 */
	private List<String> getAttributeNames(String table, Doctor doctor) {
		List<String> attributes = new ArrayList<String>();
		Cursor cursor = null;
		if (doctor == null) {
			cursor = mDatabase.rawQuery("SELECT DISTINCT " + DBHelper.ATTRIBUTE_NAME + " FROM " + table + " ORDER BY " + DBHelper.ATTRIBUTE_NAME + " ASC", null);
		} else {
			String query = "SELECT DISTINCT " + DBHelper.ATTRIBUTE_NAME + " FROM " + table + " WHERE " +DBHelper.DOCTOR_ID + "= ? " + " ORDER BY " + DBHelper.ATTRIBUTE_NAME + " ASC";
			cursor = mDatabase.rawQuery(query, new String[]{Long.toString(doctor.getId())});
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
            // Leere Attribute nicht aufnehmen
			String attribute = cursor.getString(0);
            if ((attribute != null) && (attribute.trim().length() > 0))
    			attributes.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return attributes;
	}

	private void deleteAllAttributes(long doctorId) {
		// Removes this doctor's rows from every attribute table.
		for(String attributeTable : DBHelper.ATTRIBUTE_TABLES)
			mDatabase.delete(attributeTable, DBHelper.DOCTOR_ID + " = ? ", new String[] {Long.toString(doctorId) });
	}

	/**
	 * Writes one row per array element, reusing values with the doctor id fixed. Duplicate names
	 * give duplicate rows, and the results of insert are not checked.
	 */
	private void insertAttributes(Doctor doctor, String[] attributes, String table) {
		if (attributes == null)
			return;

		ContentValues values = new ContentValues();
		values.put(DBHelper.DOCTOR_ID, doctor.getId());

		for (String attribute : attributes) {
			values.put(DBHelper.ATTRIBUTE_NAME, attribute);
			mDatabase.insert(table, null, values);
		}
	}

	private void deleteAllVacations(long doctorId) {
		mDatabase.delete(Vacation.TABLE, Vacation.DOCTOR_ID + " = ? ", new String[] {Long.toString(doctorId) });
	}

	private void insertVacations(Vacation[] vacations) {
		// A null array adds nothing. Each row takes its columns from Vacation.asContentValues,
		// including that vacation's own doctor id.
		if (vacations == null)
			return;

		for (Vacation vacation : vacations) {
			ContentValues values = vacation.asContentValues();
			mDatabase.insert(Vacation.TABLE, null, values);
		}
	}

    private void deleteAllImages(long doctorId) {
        mDatabase.delete("image", "doctorId = ? ", new String[] {Long.toString(doctorId) });
    }

    private void insertImages(Image[] images) {
        if (images == null)
            return;

        for (Image image : images) {
            ContentValues values = image.asContentValues();
            mDatabase.insert("image", null, values);
        }
    }

    private void deleteAllVideos(long doctorId) {
        mDatabase.delete("video", "doctorId = ? ", new String[] {Long.toString(doctorId) });
    }

    private void insertVideos(Video[] videos) {
        if (videos == null)
            return;

        for (Video video : videos) {
            ContentValues values = video.asContentValues();
            mDatabase.insert("video", null, values);
        }
    }
}
