/*
 * Builds a private cache under files/cmic_sso_sdk holding a jar and, when the ABI has them, two
 * native libraries, and serves classes from that jar. The constructor runs prepareLoad, which
 * picks one of three sources. It copies from assets when no loaded jar is recorded or the asset
 * jar name changed. It copies from a pending update directory when cache_update_version_number is
 * set. Otherwise it reuses the existing cache. The chosen file names are stored through
 * UpdateConfig for the next launch. loadClass calls injectClassLoader on first use, and the static
 * library paths stay readable by other code after a successful preparation.
 */
package com.cmic.cmccssolibrary.dynamic;

import android.content.Context;
import android.text.TextUtils;

import com.cmic.cmccssolibrary.util.CpuAbi;
import com.cmic.cmccssolibrary.util.ClassLoaderPatcher;
import com.cmic.cmccssolibrary.util.FileUtil;
import com.cmic.cmccssolibrary.util.LogUtil;
import com.cmic.cmccssolibrary.util.UpdateConfig;

import dalvik.system.PathClassLoader;

import java.io.File;

/**
 * 动态加载类
 */

public class DynamicLoader {

    /**
     * Static and shared by every instance, so each successful prepareLoad overwrites it; it stays
     * null until one succeeds.
     */
    private static String soPath;
    private static String tempSoPath;
    private Context appContext;
    private PathClassLoader classLoader;
    /**
     * Set only by a fully successful prepareLoad branch; while false, loadClass returns null.
     */
    private boolean loaded;
    private String jarPath;
    private String cpuType;
    private String cacheDir;
    /**
     * Starts as the value saved by the last run; the asset and update branches replace it only for
     * ABIs containing arm, mips or x86.
     */
    private String tempSoName;

    public DynamicLoader(Context ctx) {
        appContext = ctx.getApplicationContext();
        cacheDir = ctx.getFilesDir().getAbsolutePath() + File.separatorChar + "cmic_sso_sdk";
        cpuType = CpuAbi.getCpuType();
        // Passing true allows exactly one retry inside prepareLoad if the first attempt fails.
        prepareLoad(true);
    }

    /**
     * Returns null for an empty name or a failed preparation; otherwise the jar is injected on the
     * first call and the same loader is reused afterwards.
     */
    public Class loadClass(String className) throws ClassNotFoundException {

        if (TextUtils.isEmpty(className))
            return null;

        if (!loaded) {
            LogUtil.debug("DynamicLoader", "动态加载失败");
            return null;
        }
        if (classLoader == null) {
            injectClassLoader();
        }

        if (classLoader != null) {
            // Throws ClassNotFoundException when the name is not found through this loader.
            return classLoader.loadClass(className);
        }

        return classLoader.loadClass(className);
    }

    /**
     * useCache only decides whether a failure triggers a second attempt; the source is always
     * chosen from the saved config.
     */
    private void prepareLoad(boolean useCache) {
        String loadedSdkJarName = UpdateConfig.getConfig(appContext, "loaded_sdk_jar_name", null);
        String loadedSdkSoName = UpdateConfig.getConfig(appContext, "loaded_sdk_so_name", null);
        tempSoName = UpdateConfig.getConfig(appContext, "temp_sdk_so_name", null);
        // Null when no asset name contains the marker; the asset branch then fails, because
        // copyAssetFile rejects an empty name.
        String jarName = FileUtil.findAssetFile(appContext, "quick_login_android");
        // The asset jar last copied; an applied update changes loaded_sdk_jar_name but not this.
        String assetSdkJarName = UpdateConfig.getConfig(appContext, "asset_sdk_jar_name", loadedSdkJarName);

        String soName;
        LogUtil.debug("DynamicLoader", "加载判断|loadedSdkJarName： " + loadedSdkJarName);
        // Example: the saved asset name is quick_login_android_1 but the APK now ships
        // quick_login_android_2, so the names differ and the cache is rebuilt from assets. That
        // also discards any update applied earlier.
        if (TextUtils.isEmpty(loadedSdkJarName) || !assetSdkJarName.equals(jarName)) {
            LogUtil.debug("DynamicLoader", "加载jar包和so包|assetSdkJarName： " + jarName);

            // A null result means this ABI has no library, and the copy condition below then
            // treats the native files as optional and copies only the jar.
            soName = FileUtil.findAssetFile(appContext, "libkh_" + cpuType);

            // Substring matching means both arm64-v8a and armeabi-v7a choose the same armeabi_
            // asset.
            if (cpuType.contains("arm")) {
                tempSoName = FileUtil.findAssetFile(appContext, "libkh_armeabi_");

            } else if (cpuType.contains("mips")) {
                tempSoName = FileUtil.findAssetFile(appContext, "libkh_mips_");

            } else if (cpuType.contains("x86")) {
                tempSoName = FileUtil.findAssetFile(appContext, "libkh_x86_");

            }

            // 清空缓存
            if (FileUtil.deleteDirectory(cacheDir)) {
                // 拷贝缓存
                if (FileUtil.copyAssetFile(appContext, jarName, cacheDir) &&
                        (TextUtils.isEmpty(soName) ||
                                (FileUtil.copyAssetFile(appContext, soName, cacheDir) && FileUtil.copyAssetFile(appContext, tempSoName, cacheDir)))) {
                    // Reached only when clearing the cache and every required copy succeeded;
                    // deleteDirectory also reports success for a cache that does not exist yet.
                    loaded = true;
                    UpdateConfig.saveConfig(appContext, "loaded_sdk_jar_name", jarName);
                    // Saving the asset jar name here lets a later launch tell a newly shipped
                    // asset from an applied update.
                    UpdateConfig.saveConfig(appContext, "asset_sdk_jar_name", jarName);
                    UpdateConfig.saveConfig(appContext, "loaded_sdk_so_name", soName);
                    UpdateConfig.saveConfig(appContext, "temp_sdk_so_name", tempSoName);
                }
            }

        } else if (!TextUtils.isEmpty(UpdateConfig.getConfig(appContext, "cache_update_version_number", null))) {
            //加载自动更新
            String updateDirPath = UpdateConfig.getConfig(appContext, "cache_update_dir_path", null);

            // Files ending in .zip are skipped, so only extracted files in the update directory
            // are chosen.
            jarName = FileUtil.findFileContaining(updateDirPath, "quick_login_android");
            soName = FileUtil.findFileContaining(updateDirPath, "libkh_" + cpuType);

            if (cpuType.contains("arm")) {
                tempSoName = FileUtil.findFileContaining(updateDirPath, "libkh_armeabi_");

            } else if (cpuType.contains("mips")) {
                tempSoName = FileUtil.findFileContaining(updateDirPath, "libkh_mips_");

            } else if (cpuType.contains("x86")) {
                tempSoName = FileUtil.findFileContaining(updateDirPath, "libkh_x86_");
            }

            // 清空缓存
            if (FileUtil.deleteDirectory(cacheDir)) {
                // 拷贝缓存
                if (FileUtil.copyFile(updateDirPath, jarName, cacheDir) &&
                        (TextUtils.isEmpty(soName) || (FileUtil.copyFile(updateDirPath, soName, cacheDir) && FileUtil.copyFile(updateDirPath, tempSoName, cacheDir)))) {
                    // The update directory is removed only after a full copy. On failure the names
                    // are cleared below, and the retry takes the asset branch.
                    FileUtil.deleteDirectory(updateDirPath);
                    UpdateConfig.saveConfig(appContext, "loaded_sdk_jar_name", jarName);
                    // The asset name is kept unchanged so the next launch does not see a mismatch
                    // and overwrite the update with the asset jar.
                    UpdateConfig.saveConfig(appContext, "asset_sdk_jar_name", assetSdkJarName);
                    UpdateConfig.saveConfig(appContext, "loaded_sdk_so_name", soName);
                    UpdateConfig.saveConfig(appContext, "temp_sdk_so_name", tempSoName);
                    // With both keys removed, the next launch takes the reuse branch unless a new
                    // asset jar ships.
                    UpdateConfig.removeConfig(appContext, "cache_update_version_number");
                    UpdateConfig.removeConfig(appContext, "cache_update_dir_path");
                    loaded = true;
                }
            }
        } else {
            // Only the recorded library name is reused, without checking that the file is still
            // present.
            soName = loadedSdkSoName;
            // 已有缓存，仅当缓存目录中存在jar时才可加载
            String cachedJarName = FileUtil.findFileContaining(cacheDir, "quick_login_android");
            if (!TextUtils.isEmpty(cachedJarName)) {
                File file = new File(cacheDir, cachedJarName);
                if (file.exists()) {
                    jarName = cachedJarName;
                    loaded = true;
                }
            }
        }

        if (loaded) {
            // In the reuse branch jarName is the jar found in the cache.
            jarPath = cacheDir + File.separatorChar + jarName;
            soPath = cacheDir + File.separatorChar + soName;
            tempSoPath = cacheDir + File.separatorChar + tempSoName;
            LogUtil.debug("DynamicLoader", jarPath + " " + soPath);
        } else {
            // Clearing the recorded jar name makes the retry, and any later launch, take the asset
            // branch, because loadedSdkJarName is then empty.
            UpdateConfig.saveConfig(appContext, "loaded_sdk_jar_name", null);
            UpdateConfig.saveConfig(appContext, "loaded_sdk_so_name", null);
            UpdateConfig.saveConfig(appContext, "temp_sdk_so_name", null);
            // The retry passes false, so recursion stops after one extra attempt.
            if (useCache)
                //如果失败，尝试再次加载
                prepareLoad(false);
        }
    }

    /**
     * Returns early without a usable jar, leaving classLoader null.
     */
    private void injectClassLoader() {
        if (TextUtils.isEmpty(jarPath)) {
            LogUtil.debug("DynamicLoader", jarPath + " empty");
            return;
        }

        File file = new File(jarPath);
        if (!file.exists()) {
            LogUtil.debug("DynamicLoader", jarPath + " not exist");
            return;
        }

        try {
            // Errors from the patcher are only printed; classLoader is still assigned below, so
            // the jar's classes may then be missing from it.
            ClassLoaderPatcher.install(jarPath, cacheDir);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The jar's classes are reached through the loader that loaded DynamicLoader, and only if
        // install added the jar to that loader; the cast throws if that loader is not a
        // PathClassLoader.
        classLoader = (PathClassLoader) DynamicLoader.class.getClassLoader();
    }

    /**
     * Read from other code to find the native library; null before any successful preparation.
     */
    public static String getSoPath() {
        return soPath;
    }

    public static String getTempSoPath() {
        return tempSoPath;
    }
}
