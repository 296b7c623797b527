/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string, encoding the
 * ciphertext as uppercase hex. It also restores saved auth credentials from an encrypted private
 * file. The static helpers need no instance; the lazily created singleton only holds a Context for
 * getRandomString and restoreAuthTokens. encrypt and decrypt signal failure by logging and
 * returning an empty string, never by throwing.
 */
package open.menthal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class CryptoUtils {

    private Context mContext;

    private static CryptoUtils mInstance;

    private CryptoUtils(Context c) {
        // Utility class for encryption and decryption operations

        mContext = c;
        try {
            MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * The first Context passed is kept for the life of the process; contexts passed on later calls
     * are ignored.
     */
    public static synchronized CryptoUtils getInstance(Context c) {
        // Ensure that only one instance exists
        if (mInstance == null) {
            mInstance = new CryptoUtils(c);
        }
        return mInstance;
    }


    /**
     * Returns the hex form of the ciphertext, which decrypt accepts unchanged. For example, a
     * 5-byte cleartext pads to one 16-byte block and yields 32 hex characters.
     */
    public static String encrypt(String seed, String cleartext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getRawKey(seed));
            byte[] result = cipher.doFinal(cleartext.getBytes("UTF-8"));
            return toHex(result);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return "";
    }


    public static String decrypt(String seed, String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, getRawKey(seed));
            // The hex is turned back into bytes first. A wrong seed or damaged input normally
            // fails the padding check and lands in the catch, giving "".
            return new String(cipher.doFinal(toByte(encrypted)));
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return "";
    }

    /**
     * The key is the first 16 bytes of the SHA-1 digest of the seed's UTF-8 bytes, an AES-128 key.
     * The same seed always gives the same key, which is what lets decrypt undo encrypt.
     */
    public static SecretKeySpec getRawKey(String seed) {
        try {
            byte[] dataBytes = seed.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] thedigest = md.digest(dataBytes);
            byte[] skey = Arrays.copyOf(thedigest, 16);
            return new SecretKeySpec(skey, "AES");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Timber.e(e.getMessage());
        }
        return new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuilder sb, byte b) {
        final String HEX = "0123456789ABCDEF";
        // The shift and mask split the byte into its high and low nibbles, and the mask stops sign
        // extension from giving a negative index. For b = -1 both nibbles are 15, so "FF" is
        // appended.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Reads pairs of hex characters. An odd-length string drops its last character, and a non-hex
     * pair throws NumberFormatException. For example, "0AFF" gives {10, -1}.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * Builds a string of the requested length from letters and digits using java.util.Random; a
     * length of 0 or less gives "".
     */
    public String getRandomString(int length) {
        char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The decryption seed is the value stored under the username preference key, or "default" when
     * absent. The first line of ".testTokens" is decrypted and split on spaces into token and
     * secret, and both are written back to preferences.
     */
    public boolean restoreAuthTokens(){
        SharedPreferences mPreferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        String password = mPreferences.getString(PreferencesNames.getUsername(), "default");
        // A missing file ends in the IOException branch. A decrypted line with no space saves the
        // token and then throws at parts[1], which the general catch turns into false.
        try (FileInputStream fIn = mContext.openFileInput(".testTokens");
             InputStreamReader isr = new InputStreamReader(fIn);
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            String tokenAndSecret = decrypt(password, bufferedReader.readLine());
            Timber.d(" token and secret read");
            if(!TextUtils.isEmpty(tokenAndSecret)){
                String[] parts = tokenAndSecret.split(" ");// 0 => token, 1 => secret
                mPreferences.edit().putString(PreferencesNames.getToken(), parts[0]).apply();
                mPreferences.edit().putString(PreferencesNames.getTokenSecret(), parts[1]).apply();
                return true;
            }else {
                return false;
            }
        }catch (IOException e){
            Timber.e(e.getMessage());
            return false;
        }catch (Exception e){
            Timber.e(e.getMessage());
            return false;
        }
    }

}
