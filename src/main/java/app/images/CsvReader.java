/*
 * Reads a CSV file from the app's assets and reports each line to a listener as an array of
 * fields. A file whose name ends in ".enc" is first decrypted with AES in CBC mode.
 */
package app.images;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CsvReader {

    /**
     * Turns each pair of hex characters into one byte, so "1fA0" becomes 0x1F, 0xA0. An odd-length
     * string makes charAt throw on its last character.
     */
    public static byte[] hexToBytes(String hexedString) {
        int len = hexedString.length();
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            result[i / 2] = (byte) ((Character.digit(hexedString.charAt(i), 16) << 4)
                    + Character.digit(hexedString.charAt(i + 1), 16));
        }
        return result;
    }

    /**
     * Sends each line to the listener as fields, on the calling thread and in file order. Both
     * streams are closed at the end; a read error is reported and returns false.
     */
    private static boolean readLines(InputStream stream, CsvRowListener listener) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            listener.onError(e);
            return false;
        }
        String line = "";
        // Splits on commas that are not inside double quotes.
        String csvSplitBy = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
        try {
            while ((line = br.readLine()) != null) {
                // Quote characters are kept in the fields, so a,"b,c",d gives a, "b,c" and d. The
                // limit of -1 keeps trailing empty fields, so "a,," gives three fields.
                String[] words = line.split(csvSplitBy, -1);
                listener.onRow(words);
            }
            // Closing br also closes the wrapped stream.
            br.close();
            stream.close();
        } catch (IOException e) {
            listener.onError(e);
            try {
                br.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        return true;
    }

    /**
     * Sets up the cipher and hands the decrypted stream to readLines, so bytes are decrypted as
     * lines are read. A setup failure is reported to the listener and returns false before any
     * line is read.
     */
    private static boolean decryptStream(InputStream stream, CsvRowListener listener) {
        javax.crypto.Cipher cipher = null;
        SecretKeySpec secretKey = null;
        IvParameterSpec iv = null;
        try {
            cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            listener.onError(e);
            return false;
        } catch (NoSuchPaddingException e) {
            listener.onError(e);
            return false;
        }
        secretKey = new SecretKeySpec(hexToBytes("YOUR_AES_KEY_HEX"), "AES");
        // The IV is the first cipher-block-size bytes of the decoded hex, 16 for AES.
        iv = new IvParameterSpec(hexToBytes("2FB24B3EE21FA80B43571F6A65861904"), 0, cipher.getBlockSize());
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        } catch (InvalidKeyException e) {
            listener.onError(e);
            return false;
        } catch (InvalidAlgorithmParameterException e) {
            listener.onError(e);
            return false;
        }
        return readLines(new CipherInputStream(stream, cipher), listener);
    }

    /**
     * Returns true only when every line was read. A failure to open the asset goes to onError and
     * returns false.
     */
    public static boolean readAsset(Context context, String filename, CsvRowListener listener) {
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(filename);
            if (filename.endsWith(".enc")) {
                return decryptStream(is, listener);
            } else {
                return readLines(is, listener);
            }
        } catch (final IOException e) {
            listener.onError(e);
        }
        return false;
    }

    public interface CsvRowListener {
        public void onRow(String[] row);

        public void onError(Exception exception);
    }
}
