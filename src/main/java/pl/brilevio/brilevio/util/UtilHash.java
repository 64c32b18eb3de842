/*
 * Hex digests of a string's bytes, encoded with the platform default charset; on a missing
 * algorithm both methods log the error and return "no_hash" instead of throwing.
 */
package pl.brilevio.brilevio.util;

import com.crashlytics.android.Crashlytics;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilHash {

    public static String md5(final String input) {
        String hash;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = input.getBytes();
            md.update(bytes, 0, bytes.length);
            // toString(16) drops leading zeros, so a digest whose first byte is 0x0a yields 31
            // characters instead of 32.
            hash = new BigInteger(1, md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            hash = "no_hash";
        }
        return hash;
    }

    /**
     * Always 40 hex characters, leading zeros kept.
     */
    public static String sha1(final String input) {
        String hash;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] bytes = input.getBytes();
            md.update(bytes, 0, bytes.length);
            hash = String.format("%040x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            hash = "no_hash";
        }
        return hash;
    }
}
