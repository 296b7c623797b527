/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): called around the keying of a database
 * that is being opened.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
