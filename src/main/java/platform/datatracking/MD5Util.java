/*
 * Hashing and JSON helpers. MD5 turns a UTF-8 string into 32 lowercase hex digits and is used by
 * NewDataTracking to sign query strings; getMd5ByFile hashes a whole file for LogUtil's
 * control-file check. getMap and getList convert JSON text into maps and lists of maps and do no
 * hashing.
 */
package platform.datatracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MD5Util{
	/**
	 * Any exception, including a null input, yields null instead of a digest.
	 */
	public static String MD5(String s) {  
        try {  
            byte[] btInput = s.getBytes("utf-8");  
            
            // 计算摘要


			MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);  
            // 摘要更新之后，通过调用digest（）执行哈希计算
            byte[] md = mdInst.digest();
           
            StringBuilder res = new StringBuilder(md.length * 2);
            for (int j = 0; j < md.length; j++) {
                // Bytes are signed, so masking maps them to 0 to 255, e.g. byte -1 becomes 255 and
                // prints "ff".
                int v = md[j] & 0xFF;
                // Pads single hex digits so each byte takes two characters, e.g. 10 prints "0a".
                if (v < 16) {
                    res.append(0);
                }

                res.append(Integer.toHexString(v));
            }
            return res.toString();
        } catch (Exception e) {  
            return null;  
        }  

    }
	
	
	
	/**
	 * 获取文件md5
	 * 
	 * @throws FileNotFoundException 
	 */
	public static String getMd5ByFile(File file) throws FileNotFoundException {
		String value = null;
		// Opened outside the try, so FileNotFoundException reaches the caller instead of producing
		// null.
		FileInputStream in = new FileInputStream(file);
		try {
			// Maps the whole file read-only, using file.length() as the size.
			MappedByteBuffer byteBuffer = in.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			BigInteger bi = new BigInteger(1, md5.digest());
			// BigInteger drops leading zeros, so a digest whose first byte is 0x0f yields 31
			// characters, unlike MD5 which always pads.
			value = bi.toString(16);
		} catch (Exception e) {
			value = null;
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Conversion is shallow: nested objects and arrays stay as JSONObject or JSONArray values.
	 * Malformed JSON returns null.
	 */
	public static Map<String,Object> getMap(String initData)
	{
		JSONObject object;
		try {
			object = new JSONObject(initData);
			Iterator<String> it = object.keys();  
	        Map<String,Object> param=new HashMap<String,Object>();  
	        while (it.hasNext()) {  
	            String key = it.next();  
	            Object value=object.get(key);
	            param.put(key, value);
	        }  
	        return param;
		} catch (JSONException e) {
			e.printStackTrace();
		} 
        return null;
	}
	public static List<Map<String,Object>> getList(String initData)
	{
		JSONArray arraydata;
		List<Map<String,Object>> res = null;
		try {
			arraydata = new JSONArray(initData);
			// Created before the loop, so a failure on a later element returns the elements
			// already added; input that is not an array returns null.
			res= new ArrayList<Map<String,Object>>();
	        for(int i=0;i<arraydata.length();i++)
	        {
	        	res.add(MD5Util.getMap(arraydata.getJSONObject(i).toString()));
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return res;
	}
}
