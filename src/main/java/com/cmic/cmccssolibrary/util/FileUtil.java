/*
 * File helpers used to fill the dynamic-loading cache. They find a file by substring in the assets
 * root or a directory, copy from assets or disk into a target directory, and empty a directory
 * tree of files. The copy methods log errors and return false instead of throwing. Lookups return
 * null when nothing matches.
 */
package com.cmic.cmccssolibrary.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 资源文件操作类
 */
public class FileUtil {

    /**
     * 查找asset目录下包含指定字符串的文件，返回文件名
     *
     * @param context
     * @param containStr
     * @return
     */
    public static String findAssetFile(Context context, String containStr) {
        AssetManager assetManager = context.getAssets();
        String found = null;
        try {
            // Only top-level asset names are listed; an IOException leaves the result null.
            String[] assetFiles = assetManager.list("");
            for (String fileName : assetFiles) {
                // The first name in list order containing the text wins, so any version suffix
                // after quick_login_android still matches.
                if (fileName.contains(containStr)) {
                    found = fileName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return found;
    }


    /**
     * 查找指定文件夹下包含指定字符串的文件（不含.zip文件），返回文件名
     *
     * @param dirPath
     * @param containStr
     * @return
     */
    public static String findFileContaining(String dirPath, String containStr) {

        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            for (String file : dir.list()) {
                if (file.contains(containStr)) {
                    // Skipping .zip names keeps an archive beside its extracted files from being
                    // picked.
                    if (!file.endsWith(".zip")) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 复制asset文件的数据到指定目录
     *
     * @param context
     * @param fileName
     * @param destDir
     * @return
     */
    public static boolean copyAssetFile(Context context, String fileName, String destDir) {
        Log.d("FileUtil", fileName + " filaname  " + destDir + " destDir");
        // An empty name, such as a failed lookup, fails here before any directory is created.
        if (TextUtils.isEmpty(fileName))
            return false;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean success = true;
        try {
            File dir = new File(destDir);
            if (dir.exists() || dir.mkdirs()) {
                // A missing asset throws here; the catch below turns that into false.
                inputStream = assetManager.open(fileName);

                // The copy keeps the asset's name and overwrites any file already there.
                File destFile = new File(destDir, fileName);
                outputStream = new FileOutputStream(destFile);
                copyStream(inputStream, outputStream);
            } else {
                success = false;
                LogUtil.error("FileUtil", "文件夹创建失败 " + dir.getAbsolutePath());
            }
        } catch (Exception e) {
            success = false;
            LogUtil.error("FileUtil", e.getMessage());
        } finally {
            closeStreams(inputStream, outputStream);
        }
        return success;
    }

    /**
     * 复制指定目录下的文件到指定目录
     *
     * @param fileDir
     * @param fileName
     * @param destDir
     * @return
     */
    public static boolean copyFile(String fileDir, String fileName, String destDir) {
        // All three paths are required and the source must exist; failures return false without
        // opening a stream.
        if (TextUtils.isEmpty(fileDir) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(destDir))
            return false;
        File tempFile = new File(fileDir, fileName);
        if (!tempFile.exists())
            return false;
        File destDirFile = new File(destDir);
        if (!destDirFile.exists() && !destDirFile.mkdirs()) {
            LogUtil.error("FileUtil", "文件夹创建失败 " + destDirFile.getAbsolutePath());
            return false;
        }
        boolean success = true;

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(tempFile);
            File destFile = new File(destDir, fileName);
            // An existing destination file of the same name is truncated and overwritten.
            outputStream = new FileOutputStream(destFile);
            copyStream(inputStream, outputStream);
        } catch (FileNotFoundException e) {
            success = false;
            LogUtil.error("FileUtil", e.getMessage());
        } catch (IOException e) {
            success = false;
            LogUtil.error("FileUtil", e.getMessage());
        } finally {
            closeStreams(inputStream, outputStream);
        }
        return success;
    }

    /**
     * Null streams are skipped and close errors are printed, not thrown, so callers keep the
     * result they already decided.
     */
    private static void closeStreams(InputStream inputStream, OutputStream outputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 输入输出转换，实现文件复制
     *
     * @param inputStream
     * @param outputStream
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 1024-byte chunks and writes only the bytes read. A 2500-byte file goes out as
        // 1024, 1024 and 452.
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
        }
    }

    /**
     * 删除目录下的文件
     *
     * @param directoryPath
     */
    public static boolean deleteDirectory(String directoryPath) {
        // Deletes files here and in nested directories but leaves the directories. It returns true
        // for a missing path or a non-directory, and false as soon as a file directly in this
        // directory cannot be deleted.
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isDirectory()) {
                    deleteDirectory(file.getAbsolutePath());
                } else if (!file.delete()) {
                    LogUtil.error("FileUtil", "文件删除失败" + file.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }
}
