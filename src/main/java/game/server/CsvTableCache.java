/*
 * Loads every CSV file under a resource directory into memory and serves its rows by table name.
 * load lists the files, and parseTable reads each whole stream and splits it into integer-keyed
 * lines with readField. The resulting CsvTable, holding ordered keys plus a key-to-value map, is
 * stored under the file name in a shared static map. Lookups return null or 0 when nothing is
 * loaded or the table is absent.
 */
package game.server;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class CsvTableCache
{
    private static ConcurrentHashMap<String, CsvTable> tables = new ConcurrentHashMap<String, CsvTable>();

    public static synchronized void load(String resourcePath) throws Exception {
        // A null path empties the cache instead of loading anything.
        if (resourcePath == null) {
            tables.clear();
            return;
        }
        String[] files = CsvFiles.listFiles(resourcePath);
        if (files == null || files.length == 0) {
            throw new RuntimeException("can't found csv file");
        }
        for (String file : files) {
            InputStream stream = CsvFiles.openFile(String.format("%s%s%s", resourcePath, File.separator, file));
            parseTable(file, stream);
        }
    }

    /**
     * pos[0] is the field start and pos[1] the scan cursor. After the separator is found, both
     * jump past it, by two for '\r' so that a CRLF ending is skipped. Example: bytes "7,ab\r\n"
     * from pos {0,0} give "7" with pos {2,2}, then "ab" with pos {6,6}. Running off the end
     * without a separator raises an exception.
     */
    private static String readField(byte[] bytes, int[] pos, char sep) throws Exception {
        // read string [pos[0] ~ pos[1]) //
        try {
            for (; bytes[pos[1]] != sep; ++pos[1]) {
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new Exception("need separator or new line", e);
        }
        String str = new String(bytes, pos[0], pos[1]-pos[0], "UTF-8");
        pos[0] = (pos[1] += sep == '\r' ? 2 : 1);
        return str;
    }

    private static void parseTable(String tableName, InputStream stream) throws Exception {
        int size = stream.available();
        byte[] bytes = new byte[size];
        stream.read(bytes);
        stream.close();
        ArrayList<Integer> keys = new ArrayList<Integer>();
        ConcurrentHashMap<Integer, String> values = new ConcurrentHashMap<Integer, String>();
        // parse table //
        int pos[] = new int[]{0,0};
        // Rows are read while the cursor is below size - 4, so a tail of four bytes or fewer is
        // left unparsed.
        while(pos[1] < size - 4) {
            String key = readField(bytes, pos, ',');
            String value = readField(bytes, pos, '\r');
            if(value.indexOf("\\n") >= 0) {
                // Turns each literal backslash-n pair into backslash-backslash-n, so the three
                // characters a\n become the four characters a\\n.
                value = value.replaceAll("\\\\n", "\\\\\\\\n"); // parse \n to \\n //
            }
            // A non-integer key throws NumberFormatException. A repeated key is added to keys
            // twice, while the map keeps the later value.
            int k = Integer.valueOf(key).intValue();
            keys.add(k);
            values.put(k, value);
        }
        CsvTable table = new CsvTable(keys, values);
        tables.put(tableName, table);
    }

    public static String getValue(String tableName, int row)
    {
    	if(row < 0)
    		return null;
        if(tables.size() == 0)
            return null;
        CsvTable table = tables.get(tableName);
        if(table == null)
            return null;
        ArrayList<Integer> keys = table.getKeys();
        // row indexes the key list in file order; it is not the key value itself.
        if(row >= keys.size())
            return null;
        Integer key = keys.get(row);
        String value = table.getValueMap().get(key);
        if(value != null)
            return value;
        return null;
    }

    public static String getValueByKey(String tableName, int key)
    {
        if(tables.size() == 0)
            return null;
        CsvTable table = tables.get(tableName);
        if(table == null)
            return null;
        String value = table.getValueMap().get(key);
        if(value != null)
            return value;
        return null;
    }

    public static ArrayList<Integer> getKeys(String tableName)
    {
        if(tables.size() == 0)
            return null;
        CsvTable table = tables.get(tableName);
        if(table == null)
            return null;
        return table.getKeys();
    }

    public static ArrayList<String> getValues(String tableName)
    {
        if(tables.size() == 0)
            return null;

        CsvTable table = tables.get(tableName);
        if(table == null)
            return null;

        Collection<String> values = table.getValueMap().values();
        ArrayList<String> vals = new ArrayList<String>(table.getKeys().size());
        for (String batch : values) {
            vals.add(batch);
        }
        return vals;
    }

    public static int getCount(String tableName)
    {
        if(tables.size() == 0)
            return 0;
        CsvTable table = tables.get(tableName);
        if(table == null)
            return 0;
        return table.getKeys().size();
    }

}
