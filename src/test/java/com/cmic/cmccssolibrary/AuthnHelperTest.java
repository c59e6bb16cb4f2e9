/*
 * Tests AuthnHelper when no core SDK jar can be loaded, and DynamicLoader's handling of a pending
 * update recorded in UpdateConfig. When a loader is created with a version and a directory saved,
 * it copies the jar from that directory into files/cmic_sso_sdk, deletes the source and saves the
 * jar name. It also removes the version and directory keys. withAssets supplies a context whose
 * assets hold an empty quick_login_android_4.jar, so the loader has an asset jar to start from.
 */
package com.cmic.cmccssolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.cmic.cmccssolibrary.auth.AuthnHelper;
import com.cmic.cmccssolibrary.auth.TokenListener;
import com.cmic.cmccssolibrary.dynamic.DynamicLoader;
import com.cmic.cmccssolibrary.util.FileUtil;
import com.cmic.cmccssolibrary.util.UpdateConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthnHelperTest {
    /**
     * Config keys under which the loaded jar name, the pending update version and the update
     * folder are saved.
     */
    private static final String JAR = "loaded_sdk_jar_name", VERSION = "cache_update_version_number", DIR = "cache_update_dir_path";
    private final Context app = RuntimeEnvironment.getApplication();

    private String config(String key) {
        // A null default makes a missing key show up as null in the assertions.
        return UpdateConfig.getConfig(app, key, null);
    }

    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        // Each file's content is its own name, so reading a copy back shows which file was copied.
        return Files.write(new File(dir, name).toPath(), name.getBytes()).toFile();
    }

    @Test
    public void withoutCoreSdkEveryCallAnswersLoadError() {
        AuthnHelper helper = AuthnHelper.getInstance(app);
        List<String> answers = new ArrayList<>();
        TokenListener listener = result -> answers.add(result.toString());
        helper.init("id", "key", true);
        helper.getSimInfo(listener);
        helper.umcLoginPre(1, listener);
        helper.getTokenImp("t", listener);
        helper.sendSMS("t", listener);
        // Each of these five calls answers through the listener with the same load-failure JSON.
        helper.getTokenSms("t", "103000", listener);
        // The call with a null listener adds no answer, which is why exactly five are expected.
        helper.getSimInfo(null);
        assertEquals(Collections.nCopies(5, "{\"des\":\"动态加载失败\"}"), answers);
        // With nothing loaded, the timeout reads as -1.
        assertEquals(-1, helper.getTimeOut());
    }

    private Context withAssets() throws Exception {
        File zip = new File(app.getCacheDir(), "assets.zip");
        // Builds a zip holding one empty entry under assets/, which the AssetManager below reads
        // as an asset path.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/quick_login_android_4.jar"));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means code that switches to the application context
                // still sees the zip's assets.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void updateFolderIsCopiedIntoCache() throws Exception {
        Context withAssets = withAssets();
        File update = new File(app.getCacheDir(), "update");
        File jar = write(update, "quick_login_android_5.jar");
        // The saved state says jar 4 is loaded and version 5 is waiting in the update folder.
        UpdateConfig.saveConfig(app, JAR, "quick_login_android_4.jar");
        UpdateConfig.saveConfig(app, VERSION, "5");
        UpdateConfig.saveConfig(app, DIR, update.getPath());
        DynamicLoader loader = new DynamicLoader(withAssets);
        File cached = new File(app.getFilesDir(), "cmic_sso_sdk/quick_login_android_5.jar");
        assertEquals("quick_login_android_5.jar", new String(Files.readAllBytes(cached.toPath())));
        // The source jar is gone after the copy, and the saved name now points at the copied
        // version 5.
        assertFalse(jar.exists());
        assertEquals(jar.getName(), config(JAR));
        assertNull(config(VERSION));
        assertNull(config(DIR));
        // Loading the auth class from this placeholder jar ends in ClassCastException rather than
        // a successful load.
        assertThrows(ClassCastException.class, () -> loader.loadClass("com.cmic.sso.sdk.auth.AuthnHelper"));
    }

    @Test
    public void appliedUpdateIsKeptOnNextStart() throws Exception {
        Context withAssets = withAssets();
        // A first start with no pending update.
        new DynamicLoader(withAssets);
        File update = new File(app.getCacheDir(), "update");
        write(update, "quick_login_android_5.jar");
        UpdateConfig.saveConfig(app, VERSION, "5");
        UpdateConfig.saveConfig(app, DIR, update.getPath());
        // The second start applies the update; the third must keep version 5 rather than revert to
        // the asset jar 4.
        new DynamicLoader(withAssets);
        new DynamicLoader(withAssets);
        assertEquals("quick_login_android_5.jar", config(JAR));
        assertTrue(new File(app.getFilesDir(), "cmic_sso_sdk/quick_login_android_5.jar").exists());
    }

    @Test
    public void nothingToLoadClearsSavedNames() {
        for (String key : new String[] {JAR, "loaded_sdk_so_name", "temp_sdk_so_name"}) {
            UpdateConfig.saveConfig(app, key, "quick_login_android_4.jar");
        }
        // The plain application context has no asset jar and no cached one, so there is nothing to
        // load and all three saved names are removed.
        new DynamicLoader(app);
        assertNull(config(JAR));
        assertNull(config("loaded_sdk_so_name"));
        assertNull(config("temp_sdk_so_name"));
    }

    @Test
    public void findFileSkipsZipAndConfigRoundTrips() throws Exception {
        File dir = new File(app.getCacheDir(), "find");
        write(dir, "quick_login_android_6.zip");
        // A .zip whose name contains the prefix is not returned; only the .jar added next is
        // found.
        assertNull(FileUtil.findFileContaining(dir.getPath(), "quick_login_android"));
        write(dir, "quick_login_android_6.jar");
        assertEquals("quick_login_android_6.jar", FileUtil.findFileContaining(dir.getPath(), "quick_login_android"));

        UpdateConfig.saveConfig(app, VERSION, "7");
        assertEquals("7", config(VERSION));
        // The stored preference key is 32 uppercase hex characters, not the key name passed to
        // saveConfig.
        assertTrue(app.getSharedPreferences("updateconfig", 0).getAll().keySet().iterator().next().matches("[0-9A-F]{32}"));
        UpdateConfig.removeConfig(app, VERSION);
        // After removeConfig the key is absent and the caller's default comes back.
        assertEquals("none", UpdateConfig.getConfig(app, VERSION, "none"));
    }
}
