/*
 * Static helpers for file-system work on paths given as strings or File objects: reading a stream
 * into text, copying, renaming, creating, clearing and deleting. Most methods accept a null path
 * and do nothing, returning false or 0. Recursive deletion removes children before their parent.
 * deleteAsync hands a path to ClearDirectoryTask on a new thread, and that task calls
 * clearDirectory.
 */
package com.bravador.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static String readStreamToString(InputStream stream){
        String result = null;
        ByteArrayOutputStream byteStream = null;
        try{
            byte[] buffer = new byte[8192];
            int len = 0;
            byteStream = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks until read signals the end, then decodes all bytes as
            // UTF-8. The input stream is not closed here, so the caller still owns it.
            while((len = stream.read(buffer))>0){
                byteStream.write(buffer, 0, len);
            }
            result = byteStream.toString("UTF-8");
        }catch(Exception e){
            // read errors are ignored; null is returned
        }finally{
            try{
                if(null != byteStream){
                    byteStream.flush();
                    byteStream.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
    
    
    /**
     * Deletes children before the directory, since a directory must be empty to be deleted. Here
     * listFiles can return null, for example on a read error; no children are then deleted.
     */
    public static final void deleteRecursively(File path){
        if(null != path && path.exists()){
            if(path.isDirectory()){
                File[] files = path.listFiles();
                for(int i=0;files != null && i<files.length;i++){
                    deleteRecursively(files[i]);
                }
            }
            path.delete();
        }
    }
    
    public static final void deleteAsync(String path){
        // The check runs on the calling thread; the new thread then calls clearDirectory, so only
        // the directory's direct entries are removed. The caller does not wait for it to finish.
        if(fileExists(path)){
            Thread clearingThread  = new Thread(new ClearDirectoryTask(path));
            clearingThread.start();
        }
    }
    
    /**
     * Copies a file.
     *
     * @param sourceFile the sourcefile to be copied.
     * @param targetFile the targetFile which will receive all the data.
     *
     * @return true if successful, false otherwise.
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        // A directory on either side gives false before any stream is opened. A missing source
        // raises FileNotFoundException, an IOException, so it also ends in false.
        if (sourceFile.isDirectory() || targetFile.isDirectory()) {
            return false;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        // Streams are closed on success and, after an IOException, in the catch.
        try {
            in = new FileInputStream(sourceFile);
            // Opening the output stream truncates an existing target file, so its old content is
            // lost even if the copy later fails.
            out = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int nRead = -1;
            while ((nRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, nRead);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Wraps both paths in File objects and uses the File overload, so its rules apply.
     */
    public static boolean copyFile(String srcPath, String dstPath){
        return copyFile(new File(srcPath), new File(dstPath));
    }
    
    
    /**
     * Deletes the entries directly inside a directory; the directory itself stays.
     */
    public static final void clearDirectory(String path){
        if(null != path){
            File file = new File(path);
            if(file.exists() && file.isDirectory()){
                File[] files = file.listFiles();
                for(int i=0;files != null && i<files.length;i++){
                    // File.delete fails on a subdirectory that still has contents, and results are
                    // not checked, so such subdirectories remain.
                    files[i].delete();
                }
            }
        }
    }
    
    public static boolean renameFile(String srcPath, String dstPath){
        boolean result = false;
        // A null path on either side gives false without touching the disk.
        if(null == srcPath || null == dstPath){
            return result;
        }
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);
        // renameTo returns false when the move fails, for example when the target is on another
        // file system on some platforms.
        result = srcFile.renameTo(dstFile);
        return result;
    }
    
    public static final void createDirectory(String path){
        if(null != path){
            File file = new File(path);
            if(!file.exists()){
                // mkdirs also creates any missing parent directories.
                file.mkdirs();
            }
        }
    }
    
    /**
     * Works the same way as the File overload, but checks the path string for null before building
     * a File.
     */
    public static final void deleteRecursively(String path){
        if(null != path){
            File file = new File(path);
            if(file.exists()){
                if(file.isDirectory()){
                    File[] files = file.listFiles();
                    for(int i=0;files != null && i<files.length;i++){
                        deleteRecursively(files[i]);
                    }
                }
                file.delete();
            }
        }
    }
    
    public static final boolean fileExists(String path){
        if(null != path){
            File file = new File(path);
            return file.exists();
        }
        return false;
    }
    public static long getFileLength(String path){
        if(null != path){
            File file = new File(path);
            // File.length gives 0 for a path that does not exist, the same value returned for a
            // null path, so 0 does not show whether the file exists.
            return file.length();
        }
        return 0;
    }
}
