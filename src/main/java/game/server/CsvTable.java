package game.server;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One table of CsvTableCache: row ids in file order and each id's text.
 */
public class CsvTable {
	private final ArrayList<Integer> keys;
	private final ConcurrentHashMap<Integer, String> values;

	public CsvTable(ArrayList<Integer> keys, ConcurrentHashMap<Integer, String> values) {
		this.keys = keys;
		this.values = values;
	}

	public ArrayList<Integer> getKeys() {
		return keys;
	}

	public ConcurrentHashMap<Integer, String> getValueMap() {
		return values;
	}
}
