/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native libraries exist only for
 * Android devices). Like the real one, it is an android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
