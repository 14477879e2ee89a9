/*
 * Loads several character trees of words from resources and tests or masks text against them.
 * loadAll rebuilds the shared list on each call; containsBlackWord and maskBlackWords pass the
 * text through containsWord and maskWord for every loaded tree. Before loadAll runs, they report
 * no match and return the text unchanged. The three synchronized entry points lock the class, so a
 * reload never interleaves with a lookup. Each resource holds a prefix up to its first comma,
 * followed by one JSON object.
 */
package game.extension;

import adapter.AdaIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class BlackWordFilter {
	/**
	 * Stays null until loadAll runs; afterwards it holds one tree per resource that parsed.
	 */
	private static ArrayList<JsonObject> blackWords;
	
	public synchronized static void loadAll() {
		String[] files = {
				"blackword1.csv",
				"blackword2.csv",
				"blackword3.csv",
				"blackword4.csv",
				"blackword5.csv",
				"blackword6.csv",
				"blackword7.csv",
			};
		// Each file's content is a character tree: nodes with a "nodes" child array, a "c"
		// character and "flag" 1 where a word ends. A file that fails to load is left out.
		blackWords = new ArrayList<JsonObject>(7);
		int len = files.length;
		for(int i = 0; i < len; ++i) {
			String name = files[i];
			JsonObject jo = loadResourceJson(name);
			if(jo != null) {
				blackWords.add(jo);
			}
		}
	}
	
	public synchronized static boolean containsBlackWord(String text) {
		if(blackWords == null) {
			return false;
		}
		int size = blackWords.size();
		for(int i = 0; i < size; ++i) {
			JsonObject jo = blackWords.get(i);
			if(containsWord(jo, text)) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized static String maskBlackWords(String text) {
		if(blackWords == null) {
			return text;
		}
		
		int size = blackWords.size();
		for(int i = 0; i < size; ++i) {
			JsonObject jo = blackWords.get(i);
			// Each tree masks the output of the previous one, so words from every loaded file end
			// up replaced with asterisks.
			text = maskWord(jo, text);
		}
		
		return text;
	}
	
	public static ArrayList<String> splitCharacters(String str) {
		// one entry per character (code point)
		ArrayList<String> arr = new ArrayList<String>();
		// Stepping by code point keeps a surrogate pair together, so a character outside the Basic
		// Multilingual Plane is compared with a node's "c" as one string.
		for(int pos = 0; pos < str.length(); pos = str.offsetByCodePoints(pos, 1)) {
			arr.add(str.substring(pos, str.offsetByCodePoints(pos, 1)));
		}
		return arr;
	}
	
	public static String maskWord(JsonObject jo, String word) {
		ArrayList<String> characters = splitCharacters(word);
		// Holds the indexes matched so far on the current path from the root; they are masked only
		// if that path reaches a word end.
		ArrayList<Integer> buffer = new ArrayList<Integer>();
		int cursor = 0;
		int size = characters.size();
		JsonObject node = jo;

		while(size > cursor) {
			String ch = characters.get(cursor);
			
			// A space does not move in the tree. Spaces inside a partial match are buffered and
			// masked with the word; a space before any match (still at the root) is not.
			if(!ch.equals(" ")) {
				JsonArray nodes = node.getAsJsonArray("nodes");
				int nodeSize = nodes == null ? 0 : nodes.size();
				node = null;
				for(int j = 0; j < nodeSize; ++j) {
					JsonObject subNode = nodes.get(j).getAsJsonObject();
					String me = subNode.get("c").getAsString();
					if(me.equals(ch)) {
						node = subNode;
						break;
					}
				}
			}
			
			if(node != null) {
				if(node.has("flag") && node.get("flag").getAsInt() == 1) {
					// The first word end reached wins. With the words "ab" and "abc", the text
					// "abc" masks "ab", and the scan restarts at the root on "c".
					buffer.add(cursor);
					int bufferSize = buffer.size();
					for(int j = 0; j < bufferSize; ++j) {
						int n = buffer.get(j);
						characters.set(n, "*");
					}
					buffer = new ArrayList<Integer>();
					node = jo;
				} else if(node != jo) {
					// partial match: keep descending the tree with the next character
					buffer.add(cursor);
				}
			} else {
				// On a mismatch, the scan resumes one past where the failed match began. For the
				// word "ab" and the text "aab": the first 'a' buffers index 0, and the second 'a'
				// has no child, so the cursor drops to 0 and then steps to 1. Matching "ab" from
				// index 1 gives "a**".
				cursor -= buffer.size();
				buffer = new ArrayList<Integer>();
				node = jo;
			}
			
			cursor++;
		}
		
		size = characters.size();
		String out = "";
		for(int i = 0; i < size; ++i) {
			out += characters.get(i);
		}
		
		return out;
	}
	
	/**
	 * Uses the same tree walk and back-up rule as maskWord, but returns true at the first word
	 * end; here the buffer only records how far to back up.
	 */
	public static boolean containsWord(JsonObject jo, String word) {
		ArrayList<String> characters = splitCharacters(word);
		ArrayList<Integer> buffer = new ArrayList<Integer>();
		int cursor = 0;
		int size = characters.size();
		JsonObject node = jo;
		
		while(size > cursor) {
			String ch = characters.get(cursor);
			if(!ch.equals(" ")) {
				JsonArray nodes = node.getAsJsonArray("nodes");
				int nodeSize = nodes == null ? 0 : nodes.size();
				node = null;
				for(int j = 0; j < nodeSize; ++j) {
					JsonObject subNode = nodes.get(j).getAsJsonObject();
					String me = subNode.get("c").getAsString();
					if(me.equals(ch)) {
						node = subNode;
						break;
					}
				}
			}
			if(node != null) {
				if(node.has("flag") && node.get("flag").getAsInt() == 1) {
					return true;
				}
				if(node != jo) {
					buffer.add(cursor);
				}
			} else {
				cursor -= buffer.size();
				buffer = new ArrayList<Integer>();
				node = jo;
			}
			cursor++;
		}
		
		return false;
	}
	
	/**
	 * Collects only the names, not the paths, of regular files ending in ".csv" directly inside
	 * path; subdirectories are not searched. A missing path or a non-directory yields an empty
	 * list after a message.
	 */
	public static ArrayList<String> listCsvFiles(String path) {
		ArrayList<String> fileList = new ArrayList<String>();
		File rootDir = new File(path);
		
		if(!rootDir.exists()) {
			System.err.println(path + "not found.");
			return fileList;
		} else if(!rootDir.isDirectory()) {
			System.err.println(path + "is not a directory");
			return fileList;
		}
		
		try {
			File[] dirs = rootDir.listFiles();
			if(dirs != null) {
				int len = dirs.length;
				if(len > 0){
					int i = 0;
					for(int n = len; i < n; i++) {
						File subDir = dirs[i];
						if(!subDir.isDirectory()){
							if(subDir.isFile()) {
								String cndName = subDir.getName();
								if(cndName.endsWith(".csv")) {
									fileList.add(cndName);
								}
							}
						}
					}
				}
			}
		} catch(Exception exception) {
			exception.printStackTrace(System.err);
		}
		
		return fileList;
	}
	
	/**
	 * Returns the JSON object found after the resource's first comma, or null when there is no
	 * comma or when reading or parsing throws. An opened stream is closed in the finally block.
	 */
	private static JsonObject loadResourceJson(String path) {
		JsonObject list = null;
		InputStream is = null;
		
		try {
			is = AdaIO.getResourceContent(path);
			
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				// Reads in 4096-byte chunks until the end of the stream, so the whole resource is
				// collected however much each read returns.
				while((n = is.read(chunk)) != -1) {
					bos.write(chunk, 0, n);
				}
				byte[] content = bos.toByteArray();
				String utf8 = new String(content, "UTF-8");
				int idx = utf8.indexOf(",");
				if(idx == -1) {
					return null;
				}
				
				utf8 = utf8.substring(idx + 1);
				utf8 = new String(utf8.getBytes("UTF-8"), "UTF-8");
				list = new Gson().fromJson(utf8, JsonObject.class);
			} catch(Exception e) {
				e.printStackTrace(System.err);
			}
		} catch(Exception exception) {
			exception.printStackTrace(System.err);
		} finally {
			if(is != null){
				try {
					is.close();
				} catch(Exception e) {
					
				}
			}
		}
		return list;
	}
	
	/**
	 * Reads the same comma-prefixed format as loadResourceJson, but from a file path; returns null
	 * when the path is missing or is not a regular file.
	 */
	public static JsonObject loadFileJson(String path) {
		File file = new File(path);
		if(!file.exists()) {
			System.err.println(path + "not found.");
			return null;
		}
		
		if(!file.isFile()) {
			System.err.println(path + "is not a file.");
			return null;
		}
		
		JsonObject jo = null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(file);
			try {
				byte[] content = new byte[fis.available()];
				fis.read(content);
				String utf8 = new String(content, "UTF-8");
				int idx = utf8.indexOf(",");
				if(idx == -1) {
					return null;
				}
				utf8 = utf8.substring(idx + 1);
				jo = new Gson().fromJson(utf8, JsonObject.class);
			} catch(Exception e) {
				e.printStackTrace(System.err);
			}
		} catch(Exception exception) {
			exception.printStackTrace(System.err);
		} finally {
			try {
				fis.close();
			}catch(Exception e) {
				
			}
		}
		return jo;
	}
}
