/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native libraries exist only
 * for Android devices). A small working replacement that hands every call on to Android's own
 * android.database.sqlite database. It does NOT encrypt.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * Hands each call unchanged to the wrapped Android database and wraps every returned cursor in
 * CipherCursor so callers get a net.sqlcipher.Cursor; unlike SQLCipher's class, it has no static
 * open methods and no close.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /** Nothing to load: Android's own SQLite is used. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return new CipherCursor(mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return new CipherCursor(mDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CipherCursor(mDatabase.rawQuery(sql, selectionArgs));
    }

    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    /** An android cursor seen as a net.sqlcipher.Cursor. */
    private static class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
