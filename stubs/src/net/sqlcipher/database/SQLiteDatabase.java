/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library does not load off a
 * phone. It hands every call on to Android's own SQLite and does not encrypt the file. The
 * passphrase is still checked: a new file keeps a digest of the first passphrase it is opened
 * with, and opening it with another one fails as SQLCipher does, with "file is not a database".
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.SQLException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SQLiteDatabase {
    private static final String KEY_TABLE = "stand_in_key";

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
                                                      android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (SQLiteException e) {
            throw new SQLException(e.getMessage());
        }
        if (hook != null) {
            hook.preKey(database);
        }
        database.key(password);
        if (hook != null) {
            hook.postKey(database);
        }
        return database;
    }

    private void key(String password) {
        String digest = digest(password);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (digest TEXT NOT NULL)");
        try (Cursor cursor = db.rawQuery("SELECT digest FROM " + KEY_TABLE, null)) {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO " + KEY_TABLE + " (digest) VALUES (?)", new Object[]{digest});
            } else if (!cursor.getString(0).equals(digest)) {
                db.close();
                throw new SQLException("file is not a database");
            }
        }
    }

    private static String digest(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    /** A statement that fails throws the library's own error, as SQLCipher's does. */
    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
