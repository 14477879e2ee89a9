/*
 * Locates and reads resources from four sources: a patch directory under the base directory,
 * copies stored under versioned cache paths, the app's assets (optionally behind a prefix and a
 * remap table), and two packed outline archives whose entries may be gzip data. One of the two
 * initialize overloads sets the shared static state (asset manager, base directory, asset prefix).
 * It then calls loadVersion, loadOutline and loadFileRemap in that order, because outline
 * selection depends on the version table and localVersion. getResourceContent and resourceIsExist
 * consult the sources in a fixed priority. All state is static and shared by every caller.
 */
package adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.HashMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class AdaIO {
	/**
	 * In-memory archive made of an int table of triples (path hash, byte offset, byte length)
	 * followed by one blob holding the bytes of every entry.
	 */
	public static class Outline {
		public Outline(DataInputStream input) throws IOException {
			// The leading int is the entry count, so 3 entries give a 9-int table.
			offsets = new int[input.readInt() * 3]; //count * (hash, offset, length)
			for (int i = 0; i < offsets.length; i++){
				offsets[i] = input.readInt();
			}

			// Everything after the table becomes the blob, and the stored offsets are relative to
			// its start.
			data = new byte[input.available()];
			input.readFully(data);
		}
		
		public int[] offsets;
		public byte[] data;
		
		// binary search over entries sorted by path hash
		public int indexOf(String path) {
			// Entries are matched by String.hashCode alone, so two paths with equal hashes cannot
			// be told apart, and the table must be sorted ascending as signed ints.
			int code = path.hashCode();
			
			int min = 0;
			int max = offsets.length / 3 - 1;
			
			while (max >= min) {
				int index = min + ((max - min) >> 1);
				int start = index * 3;
				if (code == offsets[start]) {
					// Returns the position of the offset field, not the entry number: entry 1
					// (start 3) yields 4, and offsets[5] then holds its length.
					return start + 1;
				}
				
				if (code > offsets[start]) {
					min = index + 1;
				} else {
					max = index - 1;
				}
			}
			
			// Returns -1 when no hash matches, including for an empty table, where max starts at
			// -1.
			return -1;
		}

		/**
		 * Returns null for an unknown path; otherwise returns a stream over just that entry's
		 * slice of data.
		 */
		public InputStream openEntry(String path){
			int index = indexOf(path);
			if (index < 0) {
				return null;
			}
			else {
				return new ByteArrayInputStream(data, offsets[index], offsets[index+1]);
			}
		}
	}

	/* Static members */
	public static String baseDirectory;
	/**
	 * Set only by the three-argument initialize when it gets a non-null assetPath; it makes asset
	 * lookups add the assetPath prefix.
	 */
	public static boolean useAssetPath;
	/**
	 * Path remap table read from the asset named remap; it is null when that asset is missing or
	 * unreadable.
	 */
	public static HashMap fileRemap;
	/**
	 * Filled by loadVersion from version.json; a file that is not listed counts as version 1000.
	 */
	public static HashMap fileVersions = new HashMap(); // <file, version>
	/**
	 * Version of the content shipped in assets; a file whose version is at or below it is read
	 * from assets.
	 */
	public static int localVersion = 1000;
	public static boolean patchEnabled;
	public static Outline resourceOutline;
	public static Outline updateOutline;
	/**
	 * Set to 0 by initialize(Activity) and to 1 by the three-argument initialize.
	 */
	public static int mode = 0;
	/**
	 * Shared 2 MB scratch array that bufferStream fills from index 0.
	 */
	public static byte[] copyBuffer = new byte[2*1024*1024];
	public static AssetManager manager;
	/**
	 * Prefix for asset paths, kept either empty or ending in a slash.
	 */
	public static String assetPath = "";

	public final static String ResourceFile = "resource.out";
	public final static String UpdateFile = "update.out";

	public final static String PatchDirectory = "patch";
	/**
	 * Cache subdirectory for .ie files, changed through setImageFormat.
	 */
	public static String imageFormat = "rgba/";

	/**
	 * Lists the asset directory and looks for an exact name match; any failure while listing
	 * counts as absent.
	 */
	public static boolean assetIsExists(String path, String fileName) {
		try {
			String[] files = manager.list(path);

			for (String s : files) {
				if (s.equals(fileName)) {
					return true;
				}
			}
		} catch (Exception e){

		}

		return false;
	}

	/**
	 * update.out is searched before resource.out, so an entry in the update archive shadows the
	 * same path in the resource archive.
	 */
	public static InputStream openOutlined(String path){
		// find in outline
		Outline outline = updateOutline;
		InputStream stream = outline!=null ? outline.openEntry(path) : null;

		if(stream == null){
			outline = resourceOutline;
			stream = outline!=null ? outline.openEntry(path) : null;
		}

		try{
			// open compressed stream
			if (stream != null && isCompressedFile(path)){
				try (GZIPInputStream gzip = new GZIPInputStream(stream)){
					return bufferStream(gzip);
				}
			}
			return stream;
		}
		catch (Exception e){
			// Corrupt gzip data or a read error yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Decides by extension alone whether an outline entry holds gzip data that openOutlined must
	 * inflate.
	 */
	public static boolean isCompressedFile(String path) {
		if (path.endsWith(".csv")) {
			return true;
		}

		if (path.endsWith(".ce")) {
			return true;
		}

		if (path.endsWith(".ee")) {
			return true;
		}

		if (path.endsWith(".te")) {
			return true;
		}

		if(path.endsWith(".cs")){
			return true;
		}

		return false;
	}

	/**
	 * A file missing from version.json gets 1000, the same as the default localVersion, so it
	 * counts as shipped in assets.
	 */
	public static int getVersion(String file) {
		Integer ver = (Integer) fileVersions.get(file);
		return ver == null ? 1000 : ver.intValue();
	}

	/**
	 * Builds the cache location as type/version/file: with imageFormat "rgba/", a.ie at version
	 * 1005 becomes rgba/1005/a.ie, and an unlisted x.txt becomes comm/1000/x.txt.
	 */
	public static String cachedPath(String file) {
		String type;

		// .out archives use the same out/<ver>/ layout that loadOutline reads them from.
		if (file.endsWith(".out")) {
			type = "out/";
		} 
		else if (file.endsWith(".ie")) {
			type = imageFormat;
		} 
		else {
			type = "comm/";
		}

		Integer ver = (Integer) fileVersions.get(file);
		return type + (ver == null ? 1000 : ver) + "/" + file;
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory.
	 */
	public static void deleteRecursively(File path) {
		if (path.isDirectory()) {
			File[] list = path.listFiles();
			for (int i = 0; i < list.length; i++) {
				deleteRecursively(list[i]);
			}
		}
		
		path.delete();
	}

	/**
	 * Drops the version table, both outlines and the remap table; the base directory, asset
	 * manager and localVersion keep their values.
	 */
	public static void clean() {
		System.out.println("AdaIO destroy");

		fileVersions.clear();
		resourceOutline = null;
		updateOutline = null;
		fileRemap = null;
	}
	
	/**
	 * Empties a directory under the base directory by deleting it and recreating it; a path that
	 * is a regular file is left untouched.
	 */
	public static void clearDirectory(String dir) {
		File dirFile = new File(baseDirectory + dir);
		if (dirFile.isFile()) {
			return;
		}
		
		deleteRecursively(dirFile);
		dirFile.mkdirs();
	}

	/**
	 * True when either outline lists the path, and false when both outlines failed to load.
	 */
	public static boolean hasOutlineEntry(String r) {
		return (resourceOutline!=null && resourceOutline.indexOf(r) >= 0)
			|| (updateOutline!=null && updateOutline.indexOf(r) >= 0);
	}

	public static void deleteFile(String name) {
		File f = new File(baseDirectory + name);
		f.delete();
	}

	public static boolean fileIsExist(String name) {
		File f = new File(baseDirectory + name);
		return f.exists();
	}

	public static AssetManager getAssetManager(){
		return manager;
	}

	public static String getAssetPath(){
		return assetPath;
	}

	public static String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Opens a file under the base directory, returning null if it cannot be opened; the caller
	 * owns the stream and must close it.
	 */
	public static InputStream getFileContent(String name) {
		try {
			File f = new File(baseDirectory + name);
			return new FileInputStream(f);
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Returns File.list for the path under the base directory, which is null when that path is not
	 * a directory.
	 */
	public static String[] getFileList(String file) {
		File dir = new File(baseDirectory + file);
		return dir.list();
	}

	public static int getMode(){
		return mode;
	}

	/**
	 * Resolves a resource in a fixed priority and returns the first stream found, or null.
	 */
	public static InputStream getResourceContent(String r) {
		// First source: a file in the patch directory, checked only after usePatch(true).
		if(patchEnabled){
			String patchPath = PatchDirectory + "/" + r;
			if(fileIsExist(patchPath)){
				return getFileContent(patchPath);
			}
		}

		// Second source: the cached copy at cachedPath, tried only if an outline lists the
		// resource; when that file is absent, the lookup falls through.
		if(hasOutlineEntry(r)){ // in outline file
			InputStream is = getFileContent(cachedPath(r));

			if (is != null) {
				return is;
			}
		}

		try{
			// Third source: the asset (possibly remapped) when its version is not newer than the
			// shipped content; an open failure falls through to the outline archives, which are
			// the last source.
			if(getVersion(r) <= localVersion){ // in module files
				return manager.open(resolvePath(r));
			}
		}
		catch (Exception e){
		}

		//in update.out 还是 resource.out里
		return openOutlined(r);
	}

	/**
	 * Sets up mode 0: takes the asset manager from the activity, derives the base directory from a
	 * string resource, creates the directories, then reloads versions, outlines and remap.
	 */
	public static void initialize(Activity ac) {
		System.out.println("AdaIO initialize");
		mode = 0;
		manager = ac.getAssets();
		
		// update check
		localVersion = 1000;
		useAssetPath = false;
		fileVersions.clear();
		if (fileRemap != null) {
			fileRemap.clear();
		}

		// If no string resource has this name, getIdentifier returns 0 and getString throws.
		String name = "app_name_en";
		int id = ac.getResources().getIdentifier(name, "string", ac.getPackageName());
		name = ac.getString(id);

		// change target path
		if(ac.getApplicationInfo().targetSdkVersion < 23){
			// outside path
			baseDirectory = Environment.getExternalStorageDirectory() + "/" + name + "/";
		}
		else{
			// inside path
			baseDirectory = ac.getExternalFilesDir(name).getAbsolutePath() + "/";
		}

		// standalone debug builds may override the base directory
		try {
			// 128 is PackageManager.GET_META_DATA, which is needed for metaData to be filled in.
			ActivityInfo info_aic = ac.getPackageManager().getActivityInfo(ac.getComponentName(), 128);
			if(info_aic != null && info_aic.metaData!=null) {
				// Bundle.getInt returns 0 for a missing key, so an absent runtime.mode also
				// reaches the debug override check.
				int runMode = info_aic.metaData.getInt("runtime.mode");
				if(runMode == 0) {
					Bundle meta = info_aic.metaData;
					// With the debug flag set, files go to Download/<name>/ on external storage,
					// or to the given patch path with a trailing slash added.
					if(meta.getBoolean("runtime.standalone.debug")){
						String path = meta.getString("runtime.standalone.patch.path");
						if(path==null){
							baseDirectory = Environment.getExternalStorageDirectory() + "/Download/" + name + "/";
						}
						else{
							baseDirectory = path;
							if(!baseDirectory.endsWith("/")){
								baseDirectory += "/";
							}
						}
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace(System.err);
		}
		
		// base directory
		try {
			// Failures to create directories are only printed; later reads and writes then fail
			// one by one.
			File f = new File(baseDirectory);
			if (!f.exists()) {
				f.mkdirs();
			}
		} 
		catch (Exception e) {
			e.printStackTrace(System.err);
		}
		// patch directory
		try {
			File f = new File(baseDirectory + PatchDirectory);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
		}

		// The order matters: loadOutline reads the fileVersions and localVersion values that
		// loadVersion sets.
		loadVersion();
		loadOutline();
		loadFileRemap();
	}

	/**
	 * Reads the asset named remap as an int count followed by that many pairs of modified-UTF-8
	 * strings (original path, replacement asset path); any read failure discards the whole table.
	 */
	public static void loadFileRemap(){
		fileRemap = null;
		try {
			DataInputStream data = null;

			data = new DataInputStream(manager.open(useAssetPath ? assetPath+"remap":"remap"));
			fileRemap = new HashMap(10 * 1024);
			int count = data.readInt();
			for (int i = 0; i < count; i++) {
				fileRemap.put(data.readUTF(), data.readUTF());
			}
			data.close();
		} catch (Exception e) {
			fileRemap = null;
		}
	}

	/**
	 * Loads resource.out and update.out independently, and a failure leaves only that one outline
	 * null.
	 */
	public static void loadOutline(){
		DataInputStream data = null;
		InputStream is = null;

		System.out.println("ready to load outlines");
		resourceOutline = null;
		updateOutline = null;
		try {
			Integer ver = (Integer) fileVersions.get(ResourceFile);
			// A listed version newer than localVersion selects the stored copy: with localVersion
			// 1000 and resource.out at 1003, the path is out/1003/resource.out. Otherwise the
			// outline comes from assets.
			if (ver != null && ver > localVersion) {
				String path = "out/" + ver + "/" + ResourceFile;
				System.out.println(String.format("load Resource:%s version:%s", path, ver.toString()));
				is = getFileContent(path);
			} else {
				String path = useAssetPath?assetPath+ResourceFile:ResourceFile;
				System.out.println(String.format("load Resource:%s", path));
				is = manager.open(path);
			}

			data = new DataInputStream(new BufferedInputStream(is));
			resourceOutline = new Outline(data);
			data.close();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			resourceOutline = null;
		}
		
		try {
			Integer ver = (Integer) fileVersions.get(UpdateFile);
			if (ver != null && ver > localVersion) {
				String path = "out/" + ver + "/" + UpdateFile;
				System.out.println(String.format("load Update:%s version:%s", path, ver.toString()));
				is = getFileContent(path);
			} else {
				String path = useAssetPath?assetPath+UpdateFile:UpdateFile;
				System.out.println(String.format("load Update:%s", path));
				is = manager.open(path);
			}

			data = new DataInputStream(new BufferedInputStream(is));
			updateOutline = new Outline(data);
			data.close();
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			updateOutline = null;
		}
	}

	/**
	 * Reads version.json from the base directory. Each key other than "version" is a version
	 * number whose array lists the files at that version: {"1002":["a.csv"]} maps a.csv to 1002. A
	 * non-numeric key or a malformed file empties the whole table.
	 */
	public static void loadVersion(){
		fileVersions.clear();

		try{
			Gson gson = new Gson();

			Reader reader = new InputStreamReader(getFileContent("version.json"), "UTF-8");
			JsonObject obj = gson.fromJson(reader, JsonObject.class);
			
			for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {

				JsonArray fileList = (JsonArray) entry.getValue();
				String versionString = entry.getKey();
				if (versionString.equals("version")) {
					continue;
				}
				
				Integer ver = new Integer(versionString);
				for (int i = 0; i < fileList.size(); i++) {
					fileVersions.put(fileList.get(i).getAsString(),ver);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
			fileVersions.clear();
		}

		// localVersion comes from the text of the asset named version; if that asset is missing or
		// not an integer, the earlier value (1000 after initialize) stays.
		try{
			InputStream is = manager.open(useAssetPath?assetPath+"version":"version");

			byte[] buffer = new byte[is.available()];

			is.read(buffer);
			is.close();

			String text = new String(buffer).trim();
			localVersion = Integer.parseInt(text);

			System.out.println("localVer:" + localVersion);
		}
		catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Checks the patch directory, then assets, then the outlines. When inOutside is true, being
	 * listed in an outline is enough; otherwise the cached copy at cachedPath must also exist on
	 * disk.
	 */
	public static boolean resourceIsExist(String file, boolean inOutside) {
		if(patchEnabled){
			String fullPath = PatchDirectory + "/" + file;

			if(fileIsExist(fullPath)){
				return true;
			}
		}

		if(getVersion(file) <= localVersion){  // in module files
			try{
				InputStream is = manager.open(resolvePath(file));
				is.close();
				return true;
			}
			catch (Exception e){
			}
		}

		if(hasOutlineEntry(file)){
			if(inOutside || fileIsExist(cachedPath(file))){
				return true;
			}
		}

		return false;
	}

	/**
	 * Writes bytes to a path under the base directory, creating parent directories and replacing
	 * any existing file. It is synchronized on the class, so only one write runs at a time, and it
	 * returns false after printing the error.
	 */
	public static synchronized boolean setFileContent(String name, byte[] data) {
		try {
			int lastSlash = name.lastIndexOf("/");
			if (lastSlash >= 0) {
				File f = new File(baseDirectory + name.substring(0, lastSlash));
				if (!f.exists()) {
					f.mkdirs();
				}
			}

			FileOutputStream fo = new FileOutputStream(baseDirectory + name);
			fo.write(data);
			fo.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		}
		return true;
	}

	/**
	 * Takes a bare name such as etc and stores etc/ for cachedPath to use.
	 */
	public static void setImageFormat(String type){
		imageFormat = type + "/";
	}

	public static void setLocalVersion(int ver) {
		localVersion = ver;
	}

	/**
	 * Turns the patch directory on or off as the first source in getResourceContent and
	 * resourceIsExist.
	 */
	public static void usePatch(boolean enable){
		patchEnabled = enable;
	}

	/**
	 * Reads the input to its end into copyBuffer from index 0 and returns a stream that views
	 * copyBuffer directly, so the next bufferStream call replaces its bytes.
	 */
	public static InputStream bufferStream(InputStream input) throws IOException{
		int i;
		int l = 0;

		while ((i = input.read(copyBuffer, l, copyBuffer.length - l)) >= 0) {
			l += i;
		}

		return new ByteArrayInputStream(copyBuffer, 0, l);
	}

	/**
	 * A remap entry wins; otherwise the asset prefix is added only when useAssetPath is set, so
	 * assetPath "game/" turns a.png into game/a.png.
	 */
	public static String resolvePath(String path){
		String remap = fileRemap!=null ? (String)fileRemap.get(path) : null;
		if(remap != null){
			return remap;
		}
		else{
			return useAssetPath?assetPath+path:path;
		}
	}

	/**
	 * Sets up mode 1 while holding the lock object from AdaContextImp.getPaintLocker, so the
	 * reload cannot overlap code locked on that object; a null activity keeps the previous asset
	 * manager.
	 */
	public static void initialize(Activity ac, String assetPath, String basePath) {
		System.out.println("AdaIO initialize: assetPath:" + assetPath + ", path:" + basePath + ", has activity:" + (ac!=null ? 1:0));

		synchronized (AdaContextImp.getPaintLocker()) {
			if(ac != null) {
				manager = ac.getAssets();
			}
			mode = 1;

			// update check
			localVersion = 1000;
			// A null assetPath disables the prefix, and a non-empty one gets a trailing slash, so
			// "game" becomes "game/".
			useAssetPath = assetPath != null;
			AdaIO.assetPath = useAssetPath ?
				(assetPath.length()!=0 && !assetPath.endsWith("/") ? assetPath + "/":assetPath):"";
			fileVersions.clear();
			if (fileRemap != null) {
				fileRemap.clear();
			}

			// A null basePath gives an empty base directory, so file names are used as relative
			// paths; any other non-empty path gets a trailing slash.
			if(basePath == null){
				AdaIO.baseDirectory = "";
			}
			else {
				AdaIO.baseDirectory = basePath.length()==0 || basePath.endsWith("/") ?
						basePath:basePath + "/";
			}
			// base directory
			try {
				File f = new File(AdaIO.baseDirectory);
				if (!f.exists()) {
					f.mkdirs();
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}
			// patch directory
			try {
				File f = new File(AdaIO.baseDirectory + PatchDirectory);
				if (!f.exists()) {
					f.mkdirs();
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.err);
			}

			loadVersion();
			loadOutline();
			loadFileRemap();
		}
	}
}
