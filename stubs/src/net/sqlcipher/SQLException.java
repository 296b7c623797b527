/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library does not load off a
 * phone: the error its database calls throw.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
