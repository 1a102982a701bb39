/*
 * Wraps one javax.crypto Cipher with a key spec and IV spec built once in the constructor, and
 * converts between byte arrays and lowercase hex text. encrypt turns UTF-8 text into raw cipher
 * bytes. decrypt takes hex text, turns it into bytes with fromHex and runs the cipher the other
 * way, so a round trip is decrypt(toHex(encrypt(s))). Both methods share the cipher field and
 * re-initialize it on every call, so the mode left by one call never carries into the next.
 */
package app.connect.probe;

import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Only the constructor reads iv and key, so changing either field afterwards leaves ivSpec and
     * keySpec as they were.
     */
    public String iv = "";
    public String key = "YOUR_16_BYTE_KEY";
    public IvParameterSpec ivSpec;
    public SecretKeySpec keySpec;
    public Cipher cipher;

    public AesCipher() {
        this.ivSpec = new IvParameterSpec(this.iv.getBytes());
        this.keySpec = new SecretKeySpec(this.key.getBytes(), String.valueOf(new char[]{}));
        try {
            // If getInstance fails, the exception is only printed and cipher stays null.
            this.cipher = Cipher.getInstance(String.valueOf(new char[]{}));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    // Two lowercase hex digits per byte.
    public static String toHex(byte[] txt) {
        // Null input gives null output, and an empty array gives Constants.emptyText unchanged.
        if (txt == null) {
            return null;
        }
        String ret = Constants.emptyText;
        byte[] bytes = txt;
        int count = bytes.length;
        int index = 0;
        while (true) {
            int i = index;
            if (i < count) {
                // Masking with 255 maps the signed byte to 0..255. For example, -1 becomes 255 and
                // prints as ff, while 10 is below 16 and gets a leading zero to print as 0a.
                int b = bytes[i] & 255;
                if (b < 16) {
                    ret = ret + String.valueOf(0) + Integer.toHexString(b);
                } else {
                    ret = ret + Integer.toHexString(b);
                }
                index = i + 1;
            } else {
                return ret;
            }
        }
    }

    /**
     * Reads hex two characters at a time. Input shorter than two characters gives null, and an odd
     * trailing character is dropped, so abc yields the single byte 0xab. A pair that is not hex
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() < 2) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // The cast keeps the low 8 bits, so ff parses to 255 and is stored as -1.
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return b;
    }

    public byte[] decrypt(String code) throws IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        // Null or empty input is rejected with InvalidKeyException before the cipher is touched.
        if (code == null || code.length() == 0) {
            throw new InvalidKeyException();
        }
        try {
            // Mode 2 is Cipher.DECRYPT_MODE. init resets the shared cipher with the stored key and
            // IV before each decryption.
            this.cipher.init(2, this.keySpec, this.ivSpec);
            return this.cipher.doFinal(fromHex(code));
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            throw e;
        }
    }

    public byte[] encrypt(String text) throws InvalidKeyException, IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException, UnsupportedEncodingException {
        if (text == null || text.length() == 0) {
            throw new InvalidKeyException();
        }
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE. The result is raw bytes, not hex; pass it through
            // toHex to get text that decrypt accepts.
            this.cipher.init(1, this.keySpec, this.ivSpec);
            return this.cipher.doFinal(text.getBytes(Xml.Encoding.UTF_8.name()));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException e) {
            throw e;
        }
    }

    public String getKey() {
        return this.key;
    }
}
