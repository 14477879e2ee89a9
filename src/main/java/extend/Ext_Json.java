package extend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import common.ScriptObj;
import common.StringTable;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

public class Ext_Json {

	/**
	 * Converts by type code: 0 null, 1 boolean, 2 integer, 7 decimal, 5 array, 8 map. Code 9 goes
	 * to Toolkit. Any other type is written as its text, a JSON-escaped string.
	 */
	public static String objToString(ScriptObj obj) {
		int type = obj.type();
		switch (type) {
		case 0:
			return "null";
		case 2:
			return String.valueOf(obj.getNum());
		case 7:
			return String.valueOf(obj.getDec());
		case 1:
			return obj.getBol() ? "true" : "false";
		case 5:
			return arrayToString(obj.getAry());
		case 8:
			return mapToString(obj.getMap());
		case 9:
			return Toolkit.toString(obj, 0);
		default:
			return new Gson().toJson(obj.getObj().toString());
		}
	}

	public static String arrayToString(ObjVector ary) {
		StringBuffer sb = new StringBuffer("[");
		int size = ary.size();
		for (int i = 0; i < size; i++) {
			ScriptObj item = (ScriptObj) ary.get(i);
			sb.append(objToString(item));
			if (i < size - 1) {
				sb.append(',');
			}
		}
		sb.append(']');
		return sb.toString();
	}

	public static String mapToString(HashMap map) {
		StringBuffer sb = new StringBuffer("{");
		HashMap.Iterator iterator = map.keys();
		while (iterator.hasNext()) {
			ScriptObj key = (ScriptObj) iterator.next();
			ScriptObj value = (ScriptObj) map.get(key);
			// Keys go through objToString too, so string keys come out quoted and numeric keys
			// unquoted.
			sb.append(objToString(key)).append(":").append(objToString(value));
			if (iterator.hasNext()) {
				sb.append(',');
			}
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * The top level must be a JSON object. Any failure returns an empty ScriptObj, whereas
	 * parseJSONString returns null.
	 */
	public static ScriptObj parse(String json) {
		Gson gson = new Gson();
		try {
			JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
			return fromJsonObject(jsonObject);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return new ScriptObj();
	}

	public static ScriptObj parseJSONString(byte[] resbuf, String charset) {
		Gson gson = new Gson();
		try {
			InputStreamReader ins = new InputStreamReader(new ByteArrayInputStream(resbuf), charset);
			JsonObject jsonObject = gson.fromJson(ins, JsonObject.class);
			return fromJsonObject(jsonObject);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * A null keys value writes the whole map. Otherwise keys is a comma-separated list, trimmed,
	 * and written in the given order.
	 */
	public static String toJSONString(ScriptObj data, String keys) {
		if (keys == null) {
			return mapToString(data.getMap());
		}
		StringBuffer sb = new StringBuffer("{");
		String[] keysStrings = keys.split(",");
		HashMap map = data.getMap();
		// One key object is reused for every lookup, since only its value changes.
		ScriptObj keyValue = new ScriptObj();
		for (int i = 0; i < keysStrings.length; i++) {
			String key = keysStrings[i].trim();
			keyValue.setStr(key);
			ScriptObj o = (ScriptObj) map.get(keyValue);
			sb.append("\"").append(key).append("\":").append(o == null ? "null" : objToString(o));
			if (i < keysStrings.length - 1) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	public static ScriptObj fromJsonObject(JsonObject rootObj) {
		Iterator<Map.Entry<String, JsonElement>> it = rootObj.entrySet().iterator();
		HashMap map = new HashMap();
		while (it.hasNext()) {
			Map.Entry<String, JsonElement> entry = it.next();
			ScriptObj key = new ScriptObj(entry.getKey());
			JsonElement ele = entry.getValue();
			// Exactly one of these checks matches any JsonElement, so each key gets a single put.
			if (ele.isJsonObject()) {
				JsonObject obj = ele.getAsJsonObject();
				map.put(key, fromJsonObject(obj));
			}
			if (ele.isJsonArray()) {
				JsonArray arr = ele.getAsJsonArray();
				map.put(key, fromJsonArray(arr));
			}
			if (ele.isJsonNull()) {
				map.put(key, new ScriptObj());
			}
			if (ele.isJsonPrimitive()) {
				JsonPrimitive primitive = ele.getAsJsonPrimitive();
				map.put(key, fromJsonPrimitive(primitive));
			}
		}
		ScriptObj result = new ScriptObj(map);
		return result;
	}

	public static ScriptObj fromJsonArray(JsonArray jsonArray) {
		ObjVector value = new ObjVector();
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonElement ele = jsonArray.get(i);
			if (ele.isJsonObject()) {
				JsonObject obj = ele.getAsJsonObject();
				value.append(fromJsonObject(obj));
			}
			if (ele.isJsonArray()) {
				JsonArray arr = ele.getAsJsonArray();
				value.append(fromJsonArray(arr));
			}
			if (ele.isJsonNull()) {
				value.append(new ScriptObj());
			}
			if (ele.isJsonPrimitive()) {
				JsonPrimitive primitive = ele.getAsJsonPrimitive();
				value.append(fromJsonPrimitive(primitive));
			}
		}
		ScriptObj result = new ScriptObj(value);
		return result;
	}

	public static ScriptObj fromJsonPrimitive(JsonPrimitive primitive) {
		if (primitive.isBoolean()) {
			return new ScriptObj(primitive.getAsBoolean());
		}
		if (primitive.isNumber()) {
			double numDec = primitive.getAsDouble();
			// Whole numbers strictly inside the int range become int, those at or beyond the
			// bounds stay double, and fractions become float. So 3.0 gives 3, 3000000000 stays
			// double, and 2.5 gives 2.5f.
			if (Math.floor(numDec) == numDec) {
				if (numDec >= Integer.MAX_VALUE || numDec <= Integer.MIN_VALUE) {
					return new ScriptObj(numDec);
				} else {
					return new ScriptObj((int) numDec);
				}
			} else {
				return new ScriptObj((float) numDec);
			}
		}
		if (primitive.isString()) {
			String text = primitive.getAsString();
			// String values pass through StringTable.translate, as table strings do.
			return new ScriptObj(StringTable.translate(text));
		}
		return new ScriptObj();
	}

}
