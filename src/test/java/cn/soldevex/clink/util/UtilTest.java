/*
 * Checks three utility classes. AESCipher.decrypt is fed text encrypted here with
 * AES/CBC/PKCS5Padding and Base64, to show how it treats longer or shorter keys and spaces in the
 * input. SignUtil compares a zip's package name and signing certificate with the installed
 * package, using a keystore made with the JDK keytool and an archive signed with JarSigner.
 * AppConfig's getters read manifest meta-data from the shadow package manager and fall back to
 * empty strings.
 */
package cn.soldevex.clink.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.*;
import java.security.KeyStore;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import jdk.security.jarsigner.JarSigner;

import cn.soldevex.clink.v3.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void decrypt() throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"), new IvParameterSpec("fedcba9876543210".getBytes()));
        String enc = Base64.encodeToString(c.doFinal("clink secret 2".getBytes()), Base64.NO_WRAP);
        assertEquals("clink secret 2", AESCipher.decrypt(enc, "0123456789abcdef", "fedcba9876543210"));
        // A key longer than 16 characters still decrypts, so only its first 16 characters are
        // used.
        assertEquals("clink secret 2", AESCipher.decrypt(enc, "0123456789abcdefEXTRA", "fedcba9876543210"));
        // Ensures this ciphertext holds a '+', so the next check means something: decrypt reads
        // spaces as '+'.
        assertNotEquals(enc, enc.replace('+', ' '));
        assertEquals("clink secret 2", AESCipher.decrypt(enc.replace('+', ' '), "0123456789abcdef", "fedcba9876543210"));
        // A 15-character key and a wrong 16-character key both give null rather than throwing.
        assertNull(AESCipher.decrypt(enc, "0123456789abcde", "fedcba9876543210"));
        assertNull(AESCipher.decrypt(enc, "0123456789abcdeX", "fedcba9876543210"));
        // main's console output is captured and System.out restored in finally even if main
        // throws; its last printed line must be null.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            AESCipher.main(null);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().endsWith("\nnull\n"));
    }

    @Test
    public void archiveChecks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Dart dart = new Dart();
        // All work files live under sign in the app's cache dir.
        File dir = new File(app.getCacheDir(), "sign"), apk = new File(dir, "update.apk"), ks = new File(dir, "ks.p12");
        File signed = new File(dir, "signed.apk");
        dir.mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write("<manifest package=\"air.com.eeadd.cl.zjy\"/>".getBytes());
        }
        // a plain zip gives no PackageInfo here; the installed package is found by its sourceDir
        assertFalse(SignUtil.checkPagakgeName(app, apk.getPath()));
        assertFalse(SignUtil.checkPagakgeName(app, dir + "/none.apk"));
        assertEquals(true, dart.call("checkPagakgeName", "destFilePath", app.getApplicationInfo().sourceDir).value);
        // no signatures on either side: "inSignature" against ""
        assertFalse(SignUtil.checkSignature(app, apk.getPath()));
        // Generates an EC key pair in a PKCS12 keystore with the running JDK's keytool; its output
        // is discarded and exit code 0 is required.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storepass", "secret", "-alias", "k", "-dname", "CN=t", "-keyalg", "EC").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) store.getEntry("k", new KeyStore.PasswordProtection("secret".toCharArray()));
        // Signs the plain zip with that key into signed.apk.
        try (ZipFile zip = new ZipFile(apk); OutputStream out = new FileOutputStream(signed)) {
            new JarSigner.Builder(key).build().sign(zip, out);
        }
        // Gives the installed package this same certificate, so the signed archive matches and the
        // unsigned one does not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(key.getCertificate().getEncoded())};
        assertEquals(true, dart.call("checkSignature", "destFilePath", signed.getPath()).value);
        assertFalse(SignUtil.checkSignature(app, apk.getPath()));
        // A missing file also answers false rather than throwing.
        assertFalse(SignUtil.checkSignature(app, dir + "/none.apk"));
    }

    @Test
    public void placeholders() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        // Keys with nothing set yield empty strings.
        assertEquals("", AppConfig.getAppSign(a));
        assertEquals("", AppConfig.getOpAppSecret(a));
        android.os.Bundle meta = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData;
        // The wx app id loses its CL_ prefix, so CL_abc gives abc; the xm id is returned as it is.
        meta.putString("cn.soldevex.clink.wx.appid", "CL_abc");
        meta.putString("cn.soldevex.clink.xm.appid", "xyz");
        assertEquals("abc", AppConfig.getWxAppId(a));
        assertEquals("xyz", AppConfig.getXmAppId(a));
        // A missing key, and below absent meta-data, both give an empty string instead of an
        // error.
        meta.remove("cn.soldevex.clink.op.appKey");
        assertEquals("", AppConfig.getOpAppKey(a));
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData = null;
        assertEquals("", AppConfig.getXmAppKey(a));
    }
}
