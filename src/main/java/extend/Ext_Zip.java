package extend;

import adapter.AdaIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Ext_Zip{


	/**
	 * Resolves an entry name under dist, one segment at a time. The result must canonicalise to
	 * dist or to a path inside it, or IOException is thrown. For example, "../x" is rejected.
	 */
	public static File resolveEntryFile(String dist, String entryName) {
		try {
			String[] names = entryName.split("/");
			File baseFile = new File(dist);
			File currentFile = baseFile;
			if (names.length > 1) {
				for (int i = 0; i < names.length - 1; i++) {
					currentFile = new File(currentFile, names[i]);
				}
			}
			File targetFile = new File(currentFile, names[names.length - 1]);
			String basePath = baseFile.getCanonicalPath();
			String targetPath = targetFile.getCanonicalPath();
			// The trailing separator stops a sibling such as "/out2" from passing as inside
			// "/out".
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
				throw new IOException("Zip entry is outside of the target directory: " + entryName);
			}
			// Parent directories are created only after the containment check passes.
			if (!currentFile.exists()) {
				currentFile.mkdirs();
			}
			return targetFile;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * zip and dist are appended to the base directory string with no separator added. mkdir
	 * creates only the final directory level.
	 */
	public static void unzipFile(String zip, String dist) {
		byte[] bs = new byte[1024];
		int readLength = -1;
		try {
			File srcFile = new File(AdaIO.getBaseDirectory() + zip);
			File distFile = new File(AdaIO.getBaseDirectory() + dist);
			if (!distFile.exists()) {
				distFile.mkdir();
			}
			try (ZipFile zipFile = new ZipFile(srcFile)) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				ZipEntry entry;
				while (entries.hasMoreElements()) {
					entry = entries.nextElement();
					if (entry.isDirectory()) {
						resolveEntryFile(distFile.getAbsolutePath(), entry.getName()).mkdirs();
						continue;
					}
					File tmpFile = resolveEntryFile(distFile.getAbsolutePath(), entry.getName());
					try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile));
							InputStream is = new BufferedInputStream(zipFile.getInputStream(entry))) {
						// The entry is copied in 1024-byte chunks until end of stream.
						while ((readLength = is.read(bs, 0, 1024)) != -1) {
							outputStream.write(bs, 0, readLength);
						}
					}
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
