/*
 * Extracts a zip archive into a staging directory, copies the staged tree to a final directory and
 * verifies the copies against an MD5 list shipped in the archive. unZipFile drives the whole path.
 * It checks each entry with checkEntryPath, writes it under folderPath, then has copyFolder mirror
 * folderPath into finalPath. validateFinalFiles then reads fileMD5AndPath.txt from folderPath and
 * hashes the matching files under finalPath with getFileMD5. A failed copy or check deletes both
 * directories with deleteDirs; an exception during extraction deletes folderPath. All methods are
 * static and keep no state between calls.
 */
package platform.sdk;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import platform.datatracking.LogUtil;

public class FileManager4 {
    final static String endStr = ".";

    /**
     * 解压缩功能.
     * 将zipFile文件解压到folderPath目录下.
     */
    public static boolean unZipFile(String zipFileString, String folderPath,String finalPath,boolean isDeleteFile)
            throws IOException {
        // The result is true only when extraction, copy and MD5 check all succeed; isDeleteFile
        // removes the source archive only if its name ends in ".zip".
        ZipFile zipFile = null;
        try {

            zipFile = new ZipFile(zipFileString);
            Enumeration<?> zList = zipFile.entries();
            ZipEntry ze;
            // Holds the last entry name seen; it stays null only when the archive has no entries,
            // which makes the method return false after extraction.
            String directName = null;
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                String outPath = folderPath + "/" + ze.getName();
                directName = ze.getName();
                if (ze.isDirectory()) {
                    // A path that resolves outside folderPath throws IOException here, and the
                    // outer catch turns that into deleting folderPath and returning false.
                    File file=checkEntryPath(folderPath, new File(outPath));
                    if(!file.exists()){
                         if(!file.mkdirs()){
                             return false;
                         }
                    }
                } else {
                    File temp=new File(folderPath);
                    if(!temp.exists()){
                       if(!temp.mkdirs()){
                           return false;
                       }
                    }
                    File dir = checkEntryPath(folderPath, new File(folderPath, directName));
                    // Parent folders come from the entry's own path, because an archive may list a
                    // file before, or without, the directory entry that holds it.
                    File parentDir = new File(dir.getParent());
                    if (!parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            return false;
                        }
                    }
                    BufferedOutputStream write1 = new BufferedOutputStream(
                            new FileOutputStream(dir));
                    try {
                        BufferedInputStream in = new BufferedInputStream(zipFile
                                .getInputStream(ze));
                        try {
                            int c;
                            byte[] buffer = new byte[1024];
                            // Copies in 1024-byte chunks; the nested finally blocks close the
                            // entry stream and then the output file even when a read or write
                            // throws.
                            while ((c = in.read(buffer)) != -1) {
                                write1.write(buffer, 0, c);
                            }
                        } finally {
                            in.close();
                        }
                    } finally {
                        write1.close();
                    }
                }
            }
            zipFile.close();
            if (isDeleteFile) {
                File file = new File(zipFileString);
                if (file.exists()) {
                    String name = file.getName();
                    if (name.endsWith(".zip")) {
                        // 删除后缀的zip文件
                        file.delete();
                    }
                }
            }
            // Empty archive: nothing was written, so failure is reported, possibly after the
            // archive was already deleted above.
            if(directName==null)return false;
            LogUtil.info("SdkInvoker", "当前文件路径：" + folderPath);
            File tempFile=new File(folderPath);
            if(tempFile.isDirectory()){
                 // The check runs even if the copy failed; either false clears finalPath and
                 // folderPath so no partial tree is left behind.
                 boolean flag=copyFolder(folderPath,finalPath);
                 boolean flag2=validateFinalFiles(folderPath,finalPath);
                 if(!flag||!flag2){
                     deleteDirs(finalPath);
                     deleteDirs(folderPath);
                     return false;
                 }
                 if (isDeleteFile) {
                     File file = new File(zipFileString);
                     if (file.exists()) {
                         String name = file.getName();
                         if (name.endsWith(".zip")) {
                             // 删除后缀的zip文件
                             file.delete();
                         }
                     }
                 }
                 // flag is necessarily true here, since the branch above returned on any false.
                 return flag;
            }
            // Reached only when folderPath is not a directory after extraction, in which case no
            // copy or check is made.
            return true;
        } catch (Exception e) {
            LogUtil.info("", "解压失败");
            deleteDirs(folderPath);
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. With folderPath "/data/out", entry "../x" resolves to "/data/x" and is rejected.
     * The trailing separator in prefix keeps "/data/out2/y" from passing as inside "/data/out".
     */
    private static File checkEntryPath(String folderPath, File target) throws IOException {
        String basePath = new File(folderPath).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("zip entry outside target directory: " + target.getPath());
        }
        return target;
    }

    /**
     * Deletes a file or a directory tree depth-first; a path that is already absent counts as
     * success.
     */
    public static boolean deleteDirs(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null when the directory cannot be listed, which counts as failure
            // without deleting anything.
            if (null == files) {
                return false;
            }
            boolean success = true;
            // Because of &&, once one child fails the remaining children are skipped, and deleting
            // the still non-empty directory then fails too.
            for (File filePath : files) {
                // 先删除文件夹里面的文件
                success = success && deleteDirs(filePath.getAbsolutePath());
            }
            // 再删除空的文件夹
            try {
                boolean f = file.delete();
                return success && f;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Copies the tree under oldPath into newPath recursively, creating newPath if needed and
     * overwriting same-named files. Any exception yields false, including a missing oldPath, whose
     * list() returns null.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            File a = new File(newPath);
            // 如果文件夹不存在新建立文件夹
            if (!a.exists()) {
                if (!a.mkdirs()) {
                    Log.e("--Method--", "copyFolder: cannot create directory.");
                    return false;
                }
            }
            String[] file = new File(oldPath).list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }
                if (temp.isDirectory()) {
                    // The first failing subfolder stops the whole copy and leaves whatever was
                    // already copied in newPath.
                    if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
                        return false;
                    }
                } else {
                    // Each check stops the copy at the first odd or unreadable entry instead of
                    // skipping it.
                    if (!temp.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    }
                    if (!temp.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    }
                    if (!temp.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    }

                    FileInputStream input = new FileInputStream(temp);
                    try {
                        FileOutputStream output = new FileOutputStream(
                                newPath + "/" + (temp.getName()).toString());
                        try {
                            byte[] b = new byte[1024];
                            int len;
                            while ((len = input.read(b)) != -1) {
                                output.write(b, 0, len);
                            }
                            output.flush();
                        } finally {
                            output.close();
                        }
                    } finally {
                        input.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Each line of fileMD5AndPath.txt must read "path,md5", with the path relative to finalPath
     * and starting with a separator. A missing list passes and an empty list fails.
     */
    public static boolean validateFinalFiles(String tempPath, String finalPath) {
        // 获取md5文件,逐个校验文件

        LogUtil.info("tempPath", tempPath);
        List<String> descList = FileManager4.readDescFile(tempPath);
        if (descList == null) {
            Log.e("--Method--", "validateFinalFiles: descFile not exist.");
            // Without fileMD5AndPath.txt there is nothing to verify, so the files are accepted
            // unchecked.
            return true;
        }
        if (descList.size() == 0) {
            Log.e("--Method--", "validateFinalFiles:  descFile cannot read.");
            return false;
        }
        for (int i = 0; i < descList.size(); i++) {
            String descStr = descList.get(i);
            String[] subDesc = descStr.split(",");
            // A comma inside the path or a missing hash gives a part count other than 2 and fails
            // the whole check.
            if (subDesc.length != 2) {
                Log.e("--Method--",
                        "validateFinalFiles:  desc not correct:" + descStr);
                return false;
            }
            subDesc[0] = subDesc[0].replaceAll("\\\\", "/");
            String currentFilePath = "";
            // With finalPath "/sdcard/res", the line "\img\a.png,..." becomes
            // "/sdcard/res/img/a.png". When finalPath already ends with a separator, the first
            // character of the entry path is dropped instead, so the separator is not doubled.
            if (!finalPath.endsWith(File.separator)) {
                currentFilePath = finalPath + subDesc[0];
            } else {
                currentFilePath = finalPath + subDesc[0].substring(1);
            }
            String currentMd5 = subDesc[1];
            String getMd5 = FileManager4.getFileMD5(currentFilePath);
            // The comparison is case-sensitive against getFileMD5's lowercase hex, so listed
            // hashes must be lowercase; a missing file hashes to null and fails.
            if (currentMd5 != null && currentMd5.equals(getMd5)) {
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * 读取md5文件内容.
     */
    public static List<String> readDescFile(String path) {
        // Returns null when fileMD5AndPath.txt is missing or is not a regular file, which
        // validateFinalFiles takes as no check. A read error is only printed, so a partial or
        // empty list can come back.
        File file = null;
        if (path.endsWith(File.separator)) {
            file = new File(path + "fileMD5AndPath.txt");
        } else {
            file = new File(path + File.separator + "fileMD5AndPath.txt");
        }

        if (!file.exists()) {
            Log.e("--Method--", "validateFinalFiles:  tempPath not exists.");
            return null;
        }
        if (!file.isFile()) {
            Log.e("--Method--", "validateFinalFiles:  tempPath is not File.");
            return null;
        }
        List<String> descList = new ArrayList<String>();
        try {
            BufferedReader buffReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String currentFile = null;
                while ((currentFile = buffReader.readLine()) != null) {
                    descList.add(currentFile);
                }
            } finally {
                buffReader.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return descList;
    }
    /**
     * Streams the file through MD5 in 1024-byte blocks and returns the 32-character lowercase hex
     * digest. It returns null for a null path, a missing or non-regular file, or any read error.
     */
    public static String getFileMD5(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        byte[] uFile = new byte[1024];
        int byteRead = 0;
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");// 获得MD5摘要算法的 MessageDigest 对象
            FileInputStream fis = new FileInputStream(file);
            try {
                while ((byteRead = fis.read(uFile, 0, 1024)) != -1) {
                    messageDigest.update(uFile, 0, byteRead);
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] messageDigestByte = messageDigest.digest();
        return bytesToHexString(messageDigestByte);
    }
    /**
     * Turns each byte into two lowercase hex digits; null or empty input gives null, not an empty
     * string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so byte -1 becomes 255, "ff".
            // Byte 10 gives "a", which the zero appended below pads to "0a".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
        stringBuilder.append(hv);
    }
    return stringBuilder.toString();
}
}
