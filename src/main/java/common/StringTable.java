/*
 * Maps hash codes of source strings to translations loaded from a binary table of (int key, UTF
 * string) pairs, and looks them up by hashing the requested name. Each load adds entries to the
 * table or overwrites existing ones, and a null path empties it. Every lookup reuses the one
 * shared key object.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.NumObj;

import java.io.DataInputStream;
import java.io.InputStream;

public final class StringTable {
	public static HashMap entries = new HashMap(32768);
	public static NumObj nullKey = new NumObj(0);

	public static void load(InputStream is) {
		try {
			DataInputStream dis = new DataInputStream(is);
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				entries.put(new NumObj(dis.readInt()), dis.readUTF());
			}
			dis.close();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static void loadTable(String path) {
		if (path == null) {
			entries.clear();
		} else {
			try {
				// A missing file leaves the table unchanged, and read errors are printed rather
				// than thrown.
				if (AdaIO.resourceIsExist(path, true))
					load(AdaIO.getResourceContent(path));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static String translate(String name) {
		Object obj = entries.get(nullKey.setValue(name.hashCode()));
		if (obj != null) {
			String s = (String) obj;
			// On a hit, a name whose second-to-last character is '_', such as "title_2", is
			// reported and returned untranslated; a miss returns the name as given.
			if (name.length() > 2 && name.charAt(name.length() - 2) == '_') {
				System.out.println("translation error " + name + ":" + s);
				return name;
			}
			name = s;
		}
		return name;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
