/*
 * Keeps a string-to-string map in one text file under the app's external files directory, at
 * filePath/fileName (notes/data.txt unless loadRecord changes it). Keyed operations are
 * read-modify-write: readRecord loads and decodes the whole file into a map, the caller changes
 * the map, and saveRecord encodes it with objectToString and overwrites the file. objectToString
 * applies Java serialization, then GZIP, then Base64. Platform.activity must be set before any
 * access. The static path fields are shared by every call, so loadRecord must run before the reads
 * and writes that should use its location.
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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import platform.Platform;
import platform.datatracking.CAConstants;
import platform.datatracking.LogUtil;

/**
 * 存取数据的类，通过key访问数据
 */
public class FileRecord {
    final static String TAG = "SdkInvoker";
    public static String fileName = "data.txt";
    public static String filePath = "notes";

    /**
     * Both values are joined unchanged into the path: path is a folder under the external files
     * directory and name a file inside it.
     */
    public static void loadRecord(String path, String name) {
        filePath = path;
        fileName = name;
    }


    /**
     * 保存数据到文件，添加键值对
     *
     * @param key
     * @param value
     */
    public static void saveFileRecord(String key, String value) {
        LogUtil.info(TAG, "saveFileRecord:" + value);
        Map<String, String> map = readRecord();
        map.put(key, value);
        saveRecord(map);
    }


    /**
     * Writes value as the entire file content, replacing any stored map; later keyed reads decode
     * that text like any other and fall back to an empty map if it fails.
     */
    public static void saveFileRecord(String value) {
        LogUtil.info(TAG, "saveFileRecord:" + value);
        wirteFile(value);
    }

    /**
     * 读取所有键值对
     */
    public static Object[] readFileRecord() {
        // The result is [count, key1, value1, key2, value2, ...] with the count as a string, e.g.
        // {a=1} gives ["1","a","1"] and an empty map gives ["0"]. Pair order follows HashMap
        // iteration.
        Map<String, String> recordMap = readRecord();
        int size = recordMap.size();
        List<String> myList = new ArrayList<String>();
        myList.add("" + size);
        if (size == 0) return myList.toArray();
        for (Map.Entry<String, String> entry : recordMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            myList.add(key);
            myList.add(value);
        }
        return myList.toArray();
    }

    /**
     * 读取特定key的value
     */
    public static String readFileRecord(String key) {
        Map<String, String> recordMap = readRecord();
        // Returns null for an absent key, and also for a key stored with a null value.
        if (recordMap.containsKey(key)) {
            return recordMap.get(key);
        }
        return null;
    }

    /**
     * Reads any file by absolute path, creating an empty file there first if none exists, so a
     * missing file reads as "".
     */
    public static String readFileRecord1(String path) {

        return readFile1(path);
    }

    /**
     * 读取所有键值对
     */
    public static Map<String, String> readFileRecordMap() {
        return readRecord();
    }

    /**
     * 清除所有记录
     */
    public static void clearFileRecord() {
        // Writes an encoded empty map rather than removing the file.
        Map<String, String> recordMap = readRecord();
        LogUtil.debug(TAG, "清除记录:" + recordMap);
        recordMap.clear();
        saveRecord(recordMap);
    }

    /**
     * 删除一项记录
     *
     * @param key
     */
    public static void deleteFileRecord(String key) {
        Map<String, String> map = readRecord();
        // The file is rewritten only when the key was actually present.
        if (map.containsKey(key)) {
            map.remove(key);
            saveRecord(map);
        }
    }

    /**
     * 存储数据
     */
    public static void saveRecord(Map<String, String> record) {
        // A null map is ignored and the file keeps its previous content.
        if (record == null) return;
        LogUtil.debug(TAG, "存储记录:" + record);
        String str = objectToString(record);
        wirteFile(str);
    }

    /**
     * 读取数据
     *
     * @return
     */
    private static Map<String, String> readRecord() {
        String str = readFile();
        Map<String, String> map = null;
        // An empty file, including one just created by createFile1, means no records yet.
        if ("".equals(str)) {
            map = new HashMap<String, String>();
        } else {
            try {
                // Decoding goes through FileRecord2.stringToRecord; any exception from it yields
                // an empty map, so the next save replaces the undecodable content.
                map = (Map<String, String>) FileRecord2.stringToRecord(str);
            } catch (Exception e) {
                e.printStackTrace();
                map = new HashMap<String, String>();
            }
        }
        LogUtil.debug(TAG, "读取记录:" + map);
        return map;

    }

    private static File createFile() {
        String path;
        if (Platform.activity.getApplicationInfo().targetSdkVersion < 23) {
            path = Environment.getExternalStorageDirectory().getPath();
        } else {
            path = Platform.activity.getExternalFilesDir(null).getPath();
        }
        String dataPath = path + "/" + CAConstants.DIR_data;
        File file = new File(dataPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String path2 = path + "/" + filePath + "/" + fileName;

        LogUtil.debug(TAG, "path2:" + path2);
        File fileName = new File(path2);
        if (!fileName.exists()) {
            try {
                fileName.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return fileName;

    }

    private static File createFile1(String path) {
        File fileName = new File(path);
        if (!fileName.exists()) {
            try {
                fileName.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            LogUtil.debug(TAG, "创建成功");
        }
        return fileName;

    }

    /**
     * Creates the folder and an empty file on first use, returning null only when file creation
     * throws, which wirteFile treats as nothing to do and readFile as "".
     */
    private static File createFile1() {
        String path = Platform.activity.getExternalFilesDir(null).getPath();
        String dirPath = path + "/" + filePath;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String path2 = path + "/" + filePath + "/" + fileName;

        LogUtil.debug(TAG, "path:" + path2);
        File file_name = new File(path2);
        if (!file_name.exists()) {
            try {
                file_name.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            LogUtil.debug(TAG, "创建成功");

        }
        return file_name;

    }

    private static void wirteFile(String str) {
        try {
            File fileName = createFile1();
            if (fileName == null) return;
            // Opening without append truncates the file, so each write replaces the whole content;
            // failures are only printed.
            FileOutputStream outStream = new FileOutputStream(fileName);//写文件对象
            try {
                outStream.write(str.getBytes());//写字节
            } finally {
                outStream.close();//保存文件
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readFile() {
        File fileName = createFile1();
        if (fileName == null) return "";
        String resultStr = "";
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                // The buffer is sized from available() and filled by a single read call before
                // UTF-8 decoding.
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                resultStr = new String(buffer, "utf-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.debug(TAG, "读取文件:" + resultStr);
        return resultStr;

    }

    private static String readFile1(String path) {
        File fileName = createFile1(path);
        if (fileName == null) return "";
        String resultStr = "";
        try {
            InputStream is = new FileInputStream(fileName);
            byte[] buffer;
            try {
                int size = is.available();

                buffer = new byte[size];
                is.read(buffer);
            } finally {
                is.close();
            }
            resultStr = new String(buffer, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.debug(TAG, "读取文件:" + resultStr);
        return resultStr;

    }

    /**
     * Encodes with Base64.DEFAULT, which wraps lines and ends with a newline. The object must be
     * Serializable, and any failure is rethrown as RuntimeException.
     */
    public static String objectToString(Object object) {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(
                    1024 * 64);
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        ObjectOutputStream oos = new ObjectOutputStream(gos);

        oos.writeObject(object);
            // Closing the object stream also finishes the GZIP stream, so the byte array is
            // complete only after this call.
            oos.close();
        byte[] bytes = bos.toByteArray();
        return new String(Base64.encode(bytes, Base64.DEFAULT), "UTF-8");//使用android的Base64编码
    } catch (Exception e) {
        throw new RuntimeException(e);
    }
}

    /**
     * Reverses objectToString by Base64-decoding, gunzipping and deserializing; malformed input
     * throws RuntimeException wrapping the cause.
     */
    public static Object stringToObject(String str) {
        try {
            byte[] bytes = Base64.decode(str.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            GZIPInputStream gis = new GZIPInputStream(bis);
            ObjectInputStream ois = new ObjectInputStream(gis);

            Object o = ois.readObject();
            ois.close();

            return o;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
