/*
 * encryptDES and decryptDES share one cipher builder. Text encrypted with one key decrypts with
 * any key sharing its first eight UTF-8 bytes.
 */
package encrytion;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES text cipher: UTF-8 text, DES/ECB/PKCS5 with the key's first 8 UTF-8 bytes (zero padded),
 * Base64 ciphertext. Any failure gives null.
 */
public class DES {
	public static String encryptDES(String data, String key) {
		try {
			// NO_WRAP yields a single line, which the DEFAULT decoding in decryptDES accepts.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return null;
	}

	public static String decryptDES(String data, String key) {
		try {
			// A wrong key makes the padding check throw, giving null, or yields garbled text.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return null;
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// copyOf cuts longer keys and zero-pads shorter ones, so "secretkey1" uses only
		// "secretke".
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
		return cipher;
	}
}
