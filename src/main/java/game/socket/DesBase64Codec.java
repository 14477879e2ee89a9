package game.socket;

import encrytion.DES;

/**
 * Stamps a text with the current time: "millis:" followed by the text DES/Base64-encrypted with
 * those millis as its key, so the receiver reads the key from the stamp.
 */
public class DesBase64Codec {
	public static String addTimestamp(String source) {
		String time = String.valueOf(System.currentTimeMillis());
		return time + ":" + DES.encryptDES(source, time);
	}
}
