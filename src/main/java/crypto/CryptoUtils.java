package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores a PIN encrypted with a key derived from its salt, so the stored pair can be copied
 * between the database and the preferences and still be read back for the comparison with the
 * typed PIN.
 */
public final class CryptoUtils {

    private static final char[] KEY_PASSPHRASE = "com.service.common.security".toCharArray();

    private CryptoUtils() {
    }

    /** The PIN encrypted under the salt, in Base64. */
    public static String encryptPassword(String salt, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, salt);
        return Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** The PIN stored by encryptPassword under this salt; null when nothing is stored. */
    public static String deriveHash(String salt, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (salt == null || encrypted == null)
            return null;
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, salt);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String salt) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        PBEKeySpec spec = new PBEKeySpec(KEY_PASSPHRASE, salt.getBytes(StandardCharsets.UTF_8), 1000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
