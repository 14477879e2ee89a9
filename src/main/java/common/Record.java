/*
 * Holds a static map of string keys to ScriptObj values tied to one selected file. select clears
 * the map and names the file, and get, set and del require a selection first. load merges the
 * file's entries into the map, and save writes the whole map back, emptying it on success. The
 * file holds an int entry count, then each key as UTF followed by a value that writeValue tags
 * with a type byte and readValue decodes recursively.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.ObjVector;

import engine.EngineException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class Record {

	public static HashMap data = new HashMap();
	public static String fileName;

	public static void ensureSelected() {
		if (fileName == null)
			throw new EngineException("Haven't select data");
	}

	public static void del(String key) {
		ensureSelected();
		data.del(key);
	}

	public static void freeAll() {
		fileName = null;
		data.clear();
	}

	public static ScriptObj get(String key) {
		ensureSelected();
		return (ScriptObj) data.get(key);
	}

	public static boolean load() {
		// data is not cleared first, so loaded keys overwrite or join what is already held; a read
		// failure leaves the entries read so far in place and returns false.
		boolean result = false;
		if (AdaIO.fileIsExist(fileName)) {
			InputStream content = null;
			try {
				content = AdaIO.getFileContent(fileName);
				DataInputStream s = new DataInputStream(new BufferedInputStream(content));
				int size = s.readInt();
				ScriptObj value;
				String key;
				for (int i = 0; i < size; i++) {
					key = s.readUTF();
					value = new ScriptObj();
					readValue(value, s);
					data.put(key, value);
				}
				s.close();
				result = true;
			} catch (Exception e) {
			} finally {
				if (content != null)
					try {
						content.close();
					} catch (Exception e) {
					}
			}
		}
		return result;
	}

	// type tags: 1 boolean, 2 int, 3 string, 5 array, 7 float, 8 map, anything else clears
	public static void readValue(ScriptObj value, DataInputStream s) {
		int size, index;
		try {
			byte type = s.readByte();
			switch (type) {
			case 1:
				value.setBol(s.readBoolean());
				break;
			case 2:
				value.setNum(s.readInt());
				break;
			case 3:
				value.setStr(s.readUTF());
				break;
			case 7:
				value.setDec(s.readFloat());
				break;
			case 5:
				ObjVector vector = new ObjVector();
				// Arrays and maps carry a signed short element count written by writeValue.
				size = s.readShort();
				for (index = 0; index < size; index++) {
					ScriptObj element = new ScriptObj();
					readValue(element, s);
					vector.append(element);
				}
				value.setAry(vector);
				break;
			case 8:
				HashMap map = new HashMap();
				size = s.readShort();
				for (index = 0; index < size; index++) {
					// Map keys are full ScriptObj values, each decoded before its paired value.
					ScriptObj k = new ScriptObj();
					ScriptObj v = new ScriptObj();
					readValue(k, s);
					readValue(v, s);
					map.put(k, v);
				}
				value.setMap(map);
				break;
			default:
				value.clear();
				break;
			}
		} catch (Throwable e) {
			// IO exceptions leave here unchecked and reach the catch block in load.
			throw sneakyThrow(e);
		}
	}

	public static void remove() {
		try {
			data.clear();
			// fileName stays selected, so set and save still work afterwards.
			AdaIO.deleteFile(fileName);
		} catch (Exception e) {
		}
	}

	public static boolean save() {
		boolean result = false;
		ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
		DataOutputStream s = new DataOutputStream(output);
		try {
			s.writeInt(data.size());
			HashMap.Iterator it = data.keys();
			String key;
			ScriptObj value;
			while (it.hasNext()) {
				key = (String) it.next();
				value = (ScriptObj) data.get(key);
				s.writeUTF(key);
				writeValue(value, s);
			}
			result = AdaIO.setFileContent(fileName, output.toByteArray());
		} catch (Exception e) {
		}
		// Only a written save empties data; fileName stays selected either way.
		if (result)
			data.clear();
		return result;
	}

	public static boolean select(String name) {
		data.clear();
		fileName = name;
		return AdaIO.fileIsExist(name);
	}

	public static void set(String key, ScriptObj value) {
		ensureSelected();
		// The map keeps a new ScriptObj built from value rather than value itself.
		data.put(key, new ScriptObj(value));
	}

	public static void writeValue(ScriptObj value, DataOutputStream s) {
		int size, index;
		try {
			int type = value.type();
			switch (type) {
			case 1:
				s.writeByte(1);
				s.writeBoolean(value.getBol());
				break;
			case 2:
				s.writeByte(2);
				s.writeInt(value.getNum());
				break;
			case 3:
				s.writeByte(3);
				s.writeUTF(value.getStr());
				break;
			case 7:
				s.writeByte(7);
				s.writeFloat(value.getDec());
				break;
			case 5:
				s.writeByte(5);
				ObjVector vector = value.getAry();
				// Elements follow in order, each with its own tag.
				s.writeShort(size = vector.size());
				for (index = 0; index < size; index++)
					writeValue((ScriptObj) vector.get(index), s);
				break;
			case 8:
				s.writeByte(8);
				HashMap map = value.getMap();
				HashMap.Iterator it = map.keys();
				s.writeShort(map.size());
				Object k, v;
				while (it.hasNext()) {
					k = it.next();
					v = map.get(k);
					writeValue((ScriptObj) k, s);
					writeValue((ScriptObj) v, s);
				}
				break;
			default:
				// Tag 0 makes readValue clear the target, so unknown types load back as cleared
				// values.
				s.writeByte(0);
				break;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows any throwable without declaring it
	static private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Callers write throw sneakyThrow(e) so the compiler sees the branch end; T is inferred as
		// unchecked, so no throws clause is needed.
		throw (T) t;
	}
}
