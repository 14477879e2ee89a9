/*
 * Keeps a string-to-string map saved in one file at Platform._this.gameBaseDir/filePath/fileName.
 * The key-value methods reload the whole map through readRecord, change it in memory and write it
 * back through saveRecord. On the way out the map is turned into Java serialization bytes, gzipped
 * and Base64-encoded; readFile and stringToRecord undo those steps in reverse order. The file
 * location lives in static fields that loadRecord changes, so every later call uses the new
 * location. A missing, empty or unreadable file reads as an empty map rather than an error.
 */
package platform.sdk;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import platform.Platform;
import platform.datatracking.LogUtil;

//SD卡指定记录
public class FileRecord2 {
	static final String TAG = "SdkInvoker";
    /**
     * Relative directory and file name under the base directory. Both are static and mutable, so
     * all callers share them, and only loadRecord changes them.
     */
    public static String fileName = "data.txt";
    public static String filePath = "notes";

    /**
     * Class names that stringToRecord accepts while deserializing; any other class named in the
     * stream aborts the read.
     */
    private static final List<String> RECORD_CLASSES = Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.TreeMap",
            "java.util.Hashtable",
            "java.lang.String");

    /**
     * Only reassigns the location; it neither reads nor creates the file, and data at the old
     * location stays there.
     */
    public static void loadRecord(String path,String name) {
        filePath = path;
        fileName = name;
    }

    //向指定文件写入指定key-value
    public static void saveFileRecord(String key, String val)
    {
        LogUtil.info(TAG, "saveFileRecord:" + val);

        // Read-modify-write of the whole map; a key that is already present has its value
        // replaced.
        Map<String, String> map = readRecord();
        map.put(key, val);
        saveRecord(map);
    }


    /**
     * Writes val as the entire file content, replacing the encoded map. Later key lookups then
     * read back an empty map unless val is a string that objectToString produced from a map.
     */
    public static void saveFileRecord(String val)
    {
        LogUtil.info(TAG, "saveFileRecord:" + val);
        wirteFile(val);
    }


    //读取文件全部内容
    public static Object[] readFileRecord()
    {
        // Flattens the map into an array: first the entry count as a string, then keys and values
        // in turn. For example {a=1, b=2} gives ["2", "a", "1", "b", "2"], and an empty map gives
        // just ["0"]. Pair order follows the map's iteration order.
        Map<String, String> map = readRecord();
        int size = map.size();

        List<Object> r = new ArrayList<Object>();
        r.add(size + "");
        if (size == 0)
            return r.toArray();

        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            r.add(key);
            r.add(value);
        }
        return r.toArray();
    }

    //读取文件指定key内容
    public static String readFileRecord(String key)
    {
        // Returns null both for a missing key and for a key stored with a null value.
        String v = null;
        Map<String, String> map = readRecord();
        if (map.containsKey(key))
        {
            v = map.get(key);
        }
        return v;
    }


    /**
     * Returns the raw text of the file at the given full path, with no decoding; a missing file is
     * first created empty and yields an empty string.
     */
    public static String readFileRecord1(String path) {
        String val = readFile1(path);
        return val;
    }

    /**
     * Returns a freshly loaded map, so changes to it are kept only if it is passed to saveRecord.
     */
    public static Map<String ,String> readFileRecordMap(){
        return readRecord();
    }

    //清除记录
    public static void clearFileRecord()
    {
        // Writes back an empty serialized map rather than deleting the file.
        Map<String, String> map = readRecord();
        LogUtil.debug(TAG, "清除记录:" + map);
        map.clear();
        saveRecord(map);
    }

    //删除指定key记录
    public static void deleteFileRecord(String key)
    {
        // The file is rewritten only when the key was present.
        Map<String, String> map = readRecord();
        if (map.containsKey(key))
        {
            map.remove(key);
            saveRecord(map);
        }
    }

    public static void saveRecord(Map<String, String> map)
    {
        // A null map is ignored and the file stays unchanged.
        if (map == null) return;
        LogUtil.debug(TAG, "存储记录:" + map);
        wirteFile(objectToString(map));
    }

    private static Map<String, String> readRecord()
    {
        Map<String, String> map = null;
        String val = readFile();
        // An empty string covers both an empty file and a failed read, since readFile returns ""
        // in both cases.
        if ("".equals(val))
            map = new HashMap<String, String>();
        else
        {
            try
            {
                // Any failure falls back to an empty map, so the next save overwrites the
                // unreadable contents. This includes a rejected class, bad Base64 or gzip data, or
                // a top-level String that fails the Map cast.
                map = (Map<String, String>) stringToRecord(val);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                map = new HashMap<String, String>();
            }
        }
        LogUtil.debug(TAG, "读取记录:" + map);
        return map;
    }

    static Object stringToRecord(String s) throws Exception
    {
        byte[] rstBytes = Base64.decode(s.getBytes(), Base64.DEFAULT);
        // resolveClass runs for each class descriptor read from the stream and rejects names
        // outside RECORD_CLASSES with InvalidClassException.
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(rstBytes))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!RECORD_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unexpected class in record");
                return super.resolveClass(desc);
            }
        };
        try
        {
            return in.readObject();
        }
        finally
        {
            // Closing the object stream also closes the gzip and byte streams beneath it.
            in.close();
        }
    }

    /**
     * Uses the shared external storage root when the app targets an SDK level below 23, otherwise
     * the app-specific external files directory. The directory and file are created if absent, and
     * null comes back if the file can't be created.
     */
    @SuppressWarnings("deprecation")
    private static File createFile()
    {
        String path = "";
        if (Platform.activity.getApplicationInfo().targetSdkVersion < 23)
            path = Environment.getExternalStorageDirectory().getPath();
        else
            path = Platform.activity.getExternalFilesDir(null).getPath();

        File d = new File(path + "/" + filePath);
        if (!d.exists())
        {
            d.mkdirs();
        }

        String path1 =path + "/" + filePath + "/" + fileName;
        LogUtil.debug(TAG, "createFile path1:" + path1);

        File f = new File(path1);
        if (!f.exists())
        {
            try
            {
                f.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            LogUtil.debug(TAG, "创建成功");
        }
        return f;
    }

    /**
     * Creates the file at the exact path if it is absent, but creates no parent directories. A
     * path under a missing directory therefore fails creation and returns null.
     */
    @SuppressWarnings("deprecation")
    private static File createFile1(String path) {
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.info(TAG, "创建失败："+e.getMessage());
                return null;
            }
        }
        return f;
    }

    @SuppressWarnings("deprecation")
    private static File createFile1() {
        // Builds gameBaseDir/filePath/fileName and creates the directory chain and an empty file
        // as needed; every map read and write goes through this location.
        String path = Platform._this.gameBaseDir;

        File d = new File(path + "/" + filePath);
        if (!d.exists()) {
            d.mkdirs();
        }
        String path1 = path + "/" + filePath + "/" + fileName;
        LogUtil.info(TAG, "path:" + path1);
        File f = new File(path1);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return f;
    }

    public static void wirteFile(String val)
    {
        try
        {
            File f = createFile1();
            if (f == null) return;

            // FileOutputStream truncates the file, so each call replaces the whole content.
            // Failures are only printed, and the caller gets no signal.
            FileOutputStream fw = new FileOutputStream(f);
            try
            {
                fw.write(val.getBytes());
            }
            finally
            {
                fw.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same write as wirteFile but to an explicit path. Returns false when the file can't be
     * created or written, true otherwise.
     */
    public static boolean writeFile(String val,String path) {
        try
        {
            File f = createFile1(path);
            if (f == null) return false;

            FileOutputStream fw = new FileOutputStream(f);
            try
            {
                fw.write(val.getBytes());
            }
            finally
            {
                fw.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static String readFile()
    {
        File f = createFile1();
        if (f == null) return "";

        String val = "";
        try
        {
            InputStream stream = new FileInputStream(f);
            try
            {
                // The buffer is sized from available() and filled by one read. The bytes are
                // decoded as UTF-8, while the writes use the default charset of getBytes().
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                val = new String(buffer, "utf-8");
            }
            finally
            {
                stream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        LogUtil.debug(TAG, "读取文件:" + val);
        return val;
    }

    /**
     * Same read as readFile, at an explicit path through createFile1(path).
     */
    private static String readFile1(String path) {
        File f = createFile1(path);
        if (f == null) return "";

        String val = "";
        try {
            InputStream stream = new FileInputStream(f);
            try {
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                val = new String(buffer, "utf-8");
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.debug(TAG, "读取文件:" + val);
        return val;
    }

    public static String objectToString(Object o){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024*64);
            GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
            ObjectOutputStream out = new ObjectOutputStream(gzipOut);
            out.writeObject(o);
            // close() must come before toByteArray(): it finishes the gzip stream and writes its
            // trailer, and without it the bytes would not decompress.
            out.close();
            byte[] bytes = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks, which Base64.decode on the read side accepts.
            return  new String(Base64.encode(bytes, Base64.DEFAULT),"UTF-8");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Inverse of objectToString for any serialized object; failures are logged and rethrown as
     * RuntimeException.
     */
    public static Object stringToObject(String s){
        try {
            byte[] rstBytes = Base64.decode(s.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(rstBytes);
            GZIPInputStream gzipIn = new GZIPInputStream(bais);
            ObjectInputStream in = new ObjectInputStream(gzipIn);
            Object result = in.readObject();
            in.close();
            return result;
        }
        catch (Exception e) {
            LogUtil.info(TAG,"---"+e.toString());
            throw new RuntimeException(e);
        }
    }
}
