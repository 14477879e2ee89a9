package game.server;

import game.extension.BlackWordFilter;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The .csv files of a directory on disk, for CsvTableCache.
 */
public class CsvFiles {
	public static String[] listFiles(String path) {
		return BlackWordFilter.listCsvFiles(path).toArray(new String[0]);
	}

	public static InputStream openFile(String path) throws Exception {
		return new FileInputStream(path);
	}
}
