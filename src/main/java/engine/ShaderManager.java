/*
 * Keeps a registry of shader definitions keyed by string, where each ShaderEntry maps variant
 * bitmasks to Program objects, plus global render state (device, context, config, flags).
 * loadShaderSources reads raw rows from a DataTable, and loadShaderTable turns one row into
 * register calls. acquireProgram masks the requested variant bits, creates the Program lazily, and
 * merges sources up the base-name chain through buildSources and insertSnippets. It then prepends
 * #define lines and compiles with the renderer, caching the handle so later calls return it
 * directly. releaseAll deletes compiled programs and empties the table.
 */
package engine;

import adapter.AdaIO;
import adapter.GlRenderer;

import common.DrawState;
import common.RenderQueue;
import common.ScriptObj;

import core.HashMap;
import core.NumObj;
import core.ObjVector;
import core.Program;

import java.io.DataInputStream;

import shader.ShaderDrawer;

public final class ShaderManager {
	
	public static class ShaderEntry {
		/**
		 * findProgram reuses this single key object for lookups, while stored entries get fresh
		 * NumObj keys that later setValue calls do not alter.
		 */
		public static NumObj sharedKey = new NumObj(0);
		
		public HashMap programs; // Program
		public String key;
		public String baseName;
		public int variantMask;
		public String defineHeader;
		
		public ShaderEntry(Program pr, String key, String baseName, int variantMask, String head) {
			programs = new HashMap(64);
			// Variant 0 always holds the program named by the entry's own files; buildSources and
			// acquireProgram read its file names from it.
			programs.put(new NumObj(0), pr);
			this.key = key;
			this.baseName = baseName;
			this.variantMask = variantMask;
			defineHeader = head;
		}
		
		public void storeProgram(int variantIndex, Program pr) {
			programs.put(new NumObj(variantIndex), pr);
		}
		
		public Program findProgram(int variantIndex) {
			return (Program) programs.get(sharedKey.setValue(variantIndex));			
		}
		
		public void releasePrograms(GlRenderer r3d) {
			for (HashMap.Iterator it = programs.values(); it.hasNext();) {
				Program pg = (Program) it.next();
				// Only programs with a non-zero handle were compiled; the entries stay in the map.
				if (pg.pg != 0) {
					r3d.deleteProgram(pg);
				}
			}
		}	
	}
	
	public static void register(String key, String baseName, String vsFile, String fsFile, int variantMask, String defineHeader) {
		shaderTable.put(key, new ShaderEntry(new Program(vsFile, fsFile), key, baseName, variantMask, defineHeader));
	}
	
	// Returns {vertex source, fragment source, define header}, merged with the base shader's sources if there is one.
	public static String[] buildSources(String key, String variantKey) {		
		// Recursion follows baseName links and stops when a name is not registered; the chain must
		// not loop back.
		ShaderEntry entry = (ShaderEntry) shaderTable.get(key);
		String[] base = null;
		if (entry != null) {
			base = buildSources(entry.baseName, entry.key);
			// If the base chain lacks either stage, the whole base is dropped, including its
			// define header.
			if (base[0] == null || base[1] == null) {
				base = null;
			}
		}
		String[] srcs = new String[]{null, null, null};
		
		// variantKey must be registered, otherwise variant is null here.
		ShaderEntry variant = (ShaderEntry) shaderTable.get(variantKey);
		srcs[2] = variant.defineHeader;
		
		Program pr = variant.findProgram(0);
		
		// A "-" file column in the table becomes "-.vs"/"-.fs", meaning this shader has no own
		// source and takes the base's.
		if (!pr.vsFile.equals("-.vs")) {
			srcs[0] = readResource(pr.vsFile);
		}		
		if (!pr.fsFile.equals("-.fs")) {
			srcs[1] = readResource(pr.fsFile);
		}
		
		if (base != null) {
			for (int i = 0; i < 2; i++) {
				if (srcs[i] != null) {
					srcs[i] = insertSnippets(base[i], srcs[i]);
				} else {
					srcs[i] = base[i];
				}
			}
			// The variant's defines come first, followed by the base's.
			srcs[2] += base[2];
		}
				
		return srcs;
	}
	
	
	public static boolean getShadersEnabled() {
		return shadersEnabled;
	}
	
	public static int getActiveShader() {
		return activeShader;
	}
	
	public static ShaderDrawer getShaderDevice() {
		return shaderDevice;
	}
	
	public static RenderQueue getContext() {
		return context;
	}
	
	public static String readResource(String filePath) {
		try (DataInputStream dis = new DataInputStream(AdaIO.getResourceContent(filePath))) {
			int sz = dis.available();
			byte[] b = new byte[sz];
			dis.readFully(b);
			return new String(b, "utf-8");
		} catch (Exception e) {}
		throw new RuntimeException("Don't load file "+filePath);
	}
	
	public static void setActiveShader(int shaderIndex) {
		activeShader = shaderIndex;
	}
		
	// custom holds marker/snippet pairs; each snippet is inserted after its marker in src.
	public static String insertSnippets(String src, String custom) {
		// The piece before the first separator is ignored; odd pieces are trimmed markers and each
		// following piece is inserted after every occurrence of its marker, e.g. pieces
		// ["x","A","B"] turn "A" in src into "A\r\nB". A trailing marker without a snippet is
		// skipped.
		String[] snippets = custom.split("//--------------------------------------------");
	
		for (int i = 1; i + 1 < snippets.length; i+=2) {
			String key = snippets[i].trim();
			src = src.replace(key, key+"\r\n"+snippets[i+1]);
		}
		return src;
	}
	
	public static void loadShaderSources(int id) {
		shaderSources = new String[DataTable.getCount(id)][];
		
		for (int i = 0; i < shaderSources.length; i++) {
			try {
				ObjVector dataLine = new ObjVector();
				DataTable dt = DataTable.getTable(id);
				
				// Rows are 1-based in the table, so record i of shaderSources comes from row i+1;
				// column 1 holds the array of strings.
				dt.loadBlock(i+1, dataLine, false);			
				
				ObjVector srcLine = ((ScriptObj) dataLine.get(1)).getAry();
				
				String[] srcArr = new String[srcLine.size()];
				for (int j = 0; j < srcArr.length; j++) {
					srcArr[j] = ((ScriptObj) srcLine.get(j)).toString();
				}
				shaderSources[i] = srcArr;
				
			} catch (Exception e) {
				e.printStackTrace(System.out);
				// Any failure in a row aborts the whole load, naming the zero-based row index.
				throw new EngineException("Can't parse "+i);
			}
		}
		
	}
	
	public static int acquireProgram(GlRenderer r3d, String key, int abbr) {
		ShaderEntry entry = (ShaderEntry) shaderTable.get(key);
		if (entry == null) {
			throw new EngineException("Don't defined shader "+key);
		}
		
		// Bits outside variantMask are dropped so unsupported requests share one variant; e.g.
		// mask 10010110 with request 11000010 gives 10000010, which adds GS_SKELETON and GS_GRAY.
		abbr = abbr & entry.variantMask;
				
		Program pgManager = entry.findProgram(abbr);
		
		if (pgManager == null) {
			Program base = entry.findProgram(0);
			// A new variant starts uncompiled with the base program's files; its handle stays 0
			// until createProgram sets it.
			pgManager = new Program(base.vsFile, base.fsFile);
			entry.storeProgram(abbr, pgManager);
		}
		
		// Once compiled, a variant is returned from cache, so later changes to
		// GsManager.whiteEnabled do not affect it.
		if (pgManager.pg != 0) {
			return pgManager.pg;
		}
		
		String[] sources = buildSources(entry.baseName, key);
		StringBuffer head = new StringBuffer(sources[2]);
		
		// Bit 0x1 adds no define but still yields a separate cached variant.
		if ((abbr & 0x80) > 0) {
			head.append("#define GS_SKELETON \r\n");
		}			
		if ((abbr & 0x40) > 0) {
			head.append("#define GS_DFOG \r\n");
		}			
		if ((abbr & 0x20) > 0) {
			head.append("#define GS_HFOG \r\n");
		}
		if ((abbr & 0x10) > 0) {
			head.append("#define GS_MASK \r\n");
		}			
		if ((abbr & 0x8) > 0) {
			head.append("#define GS_SOFT \r\n");
		}			
		if ((abbr & 0x4) > 0) {
			head.append("#define GS_SHADOW \r\n");
		}			
		if ((abbr & 0x2) > 0) {
			head.append("#define GS_GRAY \r\n");
		}		
		if (GsManager.whiteEnabled) {
			head.append("#define GS_WHITE \r\n");
		}
		
		String header = head.toString();
				
		String vs = header+"\r\n"+sources[0];
		String fs = header+"\r\n"+sources[1];
		
		try {
			r3d.createProgram(pgManager, vs, fs, ShaderDrawer.attribTable);
		} catch(Exception ex) {
			// E.g. key "basic" with variant 10000010 reports "basic:10000010".
			String name = key + ":" + Integer.toBinaryString(abbr);
			ex.printStackTrace(System.out);
			throw new EngineException("Create shader error "+name);
		}
		
		return pgManager.pg;
	}
	
	// Each shader takes five columns: key, base name, vertex file, fragment file, "mask;DEF1,DEF2".
	public static void loadShaderTable(int recId) {
		// recId is 1-based. Each record must hold a multiple of five strings, or data[i+4] runs
		// past the end.
		String[] data = shaderSources[recId- 1];
		
		for (int i = 0; i < data.length; ) {
			String[] parts = data[i+4].split(";");
			String defineHeader = "";
			// The mask is written in binary, e.g. "10010110;GS_X,GS_Y" gives 150 and two #define
			// lines.
			int varMask = Integer.parseInt(parts[0], 2); 
			
			String baseName = data[i+1];
			
			if (parts.length > 1) {				
				String[] defs = parts[1].split(",");
				for (int j = 0; j < defs.length; j++) {
					defineHeader += "#define "+defs[j]+" \r\n";
				}				
			}
			
			register(
				data[i], 
				baseName, 
				data[i+2]+".vs", 
				data[i+3]+".fs",
				varMask,
				defineHeader
			);
						
			i+=5;
		}
	}
		
	public static boolean getUseSoftware() {
		return useSoftware;
	}
	
	public static void setShadersEnabled(boolean enabled) {
		shadersEnabled = enabled;
	}
		
	public static void releaseAll(GlRenderer r3d) {
		for (HashMap.Iterator it = shaderTable.values(); it.hasNext();) {
			ShaderEntry entry = (ShaderEntry) it.next();
			entry.releasePrograms(r3d);
		}	
		shaderTable.clear();
		shaderDevice = null;
		// Restores the initial "no active shader" value.
		activeShader = -1;
	}
	
	public static void setShaderDevice(ShaderDrawer shader) {
		shaderDevice = shader;
		// The new device is reset at once, so it must not be null.
		shader.resetState();
	}
	
	public static void setUseSoftware(boolean useSoftware) {
		ShaderManager.useSoftware = useSoftware;
	}
	
	public static void setConfig(DrawState config) {
		ShaderManager.config = config;
	}
	
	public static DrawState getConfig() {
		return config;
	}
	
	public static void setContext(RenderQueue ctx) {
		ShaderManager.context = ctx;
	}
	
	public static String[][] shaderSources;
	public static boolean useSoftware;
	public static boolean shadersEnabled;
	public static HashMap shaderTable /** ShaderEntry*/ = new HashMap(); 	
	public static int activeShader = -1;
		
	public static ShaderDrawer shaderDevice;
	public static RenderQueue context;
	public static DrawState config;
}
