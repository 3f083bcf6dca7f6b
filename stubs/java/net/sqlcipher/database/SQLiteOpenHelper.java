/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (its native libraries exist
 * only for Android devices). A small working replacement over Android's own
 * android.database.sqlite.SQLiteOpenHelper. It does NOT encrypt: the passphrase is ignored.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens (creating or upgrading) the database. The passphrase is ignored: nothing is encrypted. */
    public SQLiteDatabase getWritableDatabase(String passphrase) {
        return new SQLiteDatabase(mHelper.getWritableDatabase());
    }

    public void close() {
        mHelper.close();
    }
}
