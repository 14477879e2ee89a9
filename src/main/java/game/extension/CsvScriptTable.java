/*
 * Loads a resource of id,text lines into an in-memory table and hands out rows parsed as script
 * objects. load takes the table from a shared MemoryBuffer cache, building it on a miss, and
 * stamps the current frame, so isDiscardable stays false until the frame tick advances. The
 * constructor charges an estimated size to GsMMC; dispose releases that charge and drops the data,
 * after which the accessors that check for null return null, 0 or -1, or throw.
 */
package game.extension;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;

import core.HashMap;
import core.ObjVector;

import engine.GsMMC;
import engine.GsManager;

import extend.Ext_Json;

import java.io.InputStream;
import java.util.ArrayList;

public class CsvScriptTable implements MemoryC {
	static private MemoryBuffer cache;
	static {
		cache = new MemoryBuffer(6 * 1024 * 1024, 11 * 1024 * 1024);
		GsMMC.appendBuffer(cache);
	}
	
	public static CsvScriptTable load(String key) {
		CsvScriptTable obj = (CsvScriptTable)cache.get(key);
		if(obj == null) {
			obj = new CsvScriptTable(key);
			cache.put(obj);
		}
		obj.lastUsedFrame = GsManager.getFrameTick();
		return obj;
	}
	
	public static void freeAll() {
		cache.freeAll();
	}
	
	private HashMap rows;
	private ArrayList<Integer> keys;
	private int lastUsedFrame;
	private String key;
	private int memorySize;
	
	/**
	 * pos[0] marks the start of the token and pos[1] scans for sep; running off the buffer prints
	 * a message and returns null. Both positions then move past the separator, by two bytes for
	 * '\r' so that the '\n' is skipped too. For "7,ab\r\n", the id is "7" with pos [2,2], then the
	 * text is "ab" with pos [6,6].
	 */
	private static String readToken(byte[] buff, int[] pos, char sep) throws Exception {
		try {
			while(buff[pos[1]] != sep) {
				pos[1]++;
			}
		} catch(Exception e) {
			System.err.println("need separator or new line");
			return null;
		}
		
		String ret = new String(buff, pos[0], pos[1] - pos[0], "UTF-8");
		pos[0] = (pos[1] += (sep == '\r') ? 2 : 1);
		
		return ret;
	}
	
	public CsvScriptTable(String key) {
		this.key = key;
		try {
			InputStream is = AdaIO.getResourceContent(key);
			int available = is.available();
			byte[] buff = new byte[available];
			is.read(buff);
			is.close();
			
			rows = new HashMap();
			keys = new ArrayList<Integer>();
			
			int[] pos = new int[2];
			// Reads lines only while at least five bytes remain past the cursor, so a shorter tail
			// is not parsed.
			while(pos[1] < available - 4) {
				String id = CsvScriptTable.readToken(buff, pos, ',');
				memorySize += Integer.BYTES;
				String text = CsvScriptTable.readToken(buff, pos, '\r');
				if(text.indexOf("\\n") >= 0) {
					// Doubles the backslash in every literal backslash-n sequence before the text
					// is stored.
					text = text.replaceAll("\\\\n", "\\\\\\\\n");
				}
				
				// The size estimate is four bytes per id plus two per UTF-16 char of text.
				memorySize += text.length() * Character.BYTES;
				
				Integer k = Integer.valueOf(id);
				// keys keeps file order and gets one entry per line, even when an id repeats.
				keys.add(k);
				rows.put(k, text);
			}
			
			GsMMC.applyMemory(memorySize);
		} catch(Exception e) {
			// Any failure, including a non-numeric id or a line without its separator, surfaces as
			// a RuntimeException naming the key.
			throw new RuntimeException("Don't load " + key);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// A String argument is compared with the key directly, so a cache lookup by key string can
		// match a table.
		String str = obj instanceof CsvScriptTable ? ((CsvScriptTable)obj).key : (String)obj;
		return key.equals(str);
	}
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}
	
	public ScriptObj getScript(int i) {
		ScriptObj sobj = null;
		if(keys == null || rows == null) {
			return null;
		}
		
		if(i < 0 || i >= keys.size()) {
			String format = "invalid index:%d size:%d";
			throw new IndexOutOfBoundsException(String.format(format, i, keys.size()));
		}
		
		// Each call parses the stored text again; the parsed result is not kept.
		sobj = Ext_Json.parse((String)rows.get(keys.get(i)));
		return sobj;
	}
	
	public ScriptObj getScriptByKey(int n) {
		String text = (String)rows.get(n);
		ScriptObj sobj = null;
		if(text != null) {
			sobj = Ext_Json.parse(text);
		}
		
		return sobj;
	}
	
	public int size() {
		return rows == null ? 0 : rows.size();
	}
	
	public ScriptObj toScriptArray() {
		if(keys == null) {
			return null;
		}
		
		ObjVector objVector = new ObjVector();
		int size = keys.size();
		
		for(int i = 0; i < size; ++i) {
			objVector.append(new ScriptObj(keys.get(i).intValue()));
		}
		
		return new ScriptObj(objVector);
	}
	
	/**
	 * The file-order index of the row with this id, or -1.
	 */
	public int getIndexByKey(int key) {
		// The int is boxed, so indexOf compares by value in a linear scan.
		return keys == null ? -1 : keys.indexOf(key);
	}
	
	public int keyAt(int index) {
		if(keys == null) {
			throw new RuntimeException("invalid keys");
		}
		
		if(index < 0 || index >= keys.size()) {
			String format = "invalid index:%d size:%d";
			throw new RuntimeException(String.format(format, index, keys.size()));
		}
		
		return keys.get(index);
	}
	
	public ScriptObj toScriptMap() {
		if(rows == null) {
			return null;
		}
		
		HashMap scriptMap = new HashMap();
		HashMap.Iterator iter = rows.keys();
		
		while(iter.hasNext()) {
			Integer i = (Integer)iter.next();
			int key = i.intValue();
			ScriptObj so = Ext_Json.parse((String)rows.get(i));
			scriptMap.put(new ScriptObj(key), so);
		}
		
		return new ScriptObj(scriptMap);
	}
	
	/**
	 * A row that parses to a map gets its key added under "_id_".
	 */
	public ScriptObj toScriptArrayWithId() {
		if(rows == null || keys == null) {
			return null;
		}
		
		ScriptObj key = new ScriptObj("_id_");
		int size = keys.size();
		ObjVector list = new ObjVector(size);
		
		for(int i = 0; i < size; ++i) {
			int k = keys.get(i);
			ScriptObj obj = Ext_Json.parse((String)rows.get(k));
			HashMap map = obj.getMap();
			if(map != null) {
				map.put(key, new ScriptObj(k));
			}
			list.append(obj);
		}
		
		return new ScriptObj(list);
	}

	@Override
	public void dispose() {
		keys = null;
		rows = null;
		GsMMC.freeMemory(memorySize);
		memorySize = 0;
	}
	
	@Override
	public int getMemory() {
		return memorySize;
	}
	
	@Override
	public boolean isDiscardable() {
		// Returns true once the frame tick has moved past the last load call for this table.
		return lastUsedFrame < GsManager.getFrameTick();
	}
}
