/*
 * Checks that registerChannel, called through Dart, chooses a push channel from the device maker
 * set with ShadowBuild and a system property line written into the file named by GETPROP_FILE. The
 * call answers a JSON object with manufacturer, channel, success, and either a token or an
 * errinfo. register is the single path for each case: it sets the maker, rewrites the property
 * file, awaits the answer and checks the maker. setAppKeys must run before register for Xiaomi and
 * OPPO to succeed. tearDown removes the property file after each test so no property carries over.
 */
package cn.soldevex.clink.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * GETPROP_FILE must be set in the environment; without it System.getenv gives null, and new
     * File(null) throws NullPointerException when the test class is built.
     */
    private final File props = new File(System.getenv("GETPROP_FILE"));
    private final Dart dart = new Dart();

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(props.toPath());
    }

    /** Fills the manifest's Xiaomi and OPPO keys, which are empty placeholders. */
    private void setAppKeys() {
        // Edits the metadata bundle of the installed package through the Robolectric package
        // manager shadow, so code that reads application metadata sees these values as manifest
        // entries.
        Bundle meta = shadowOf(dart.activity.getPackageManager()).getInternalMutablePackageInfo(
                dart.activity.getPackageName()).applicationInfo.metaData;
        for (String name : new String[] {"xm.appid", "xm.appkey", "op.appKey", "op.appSecret"}) {
            // All four keys get the same non-empty value, which is enough for the Xiaomi and OPPO
            // cases below to answer success "ok".
            meta.putString("cn.soldevex.clink." + name, "CL_2882303761");
        }
    }

    /** Registers on a device of this maker with this name=value property, if any. */
    private JSONObject register(String maker, String property) throws Exception {
        ShadowBuild.setManufacturer(maker);
        // Deleting first means an empty property leaves no file at all, as in the samsung case,
        // rather than a stale line from an earlier case.
        Files.deleteIfExists(props.toPath());
        if (!property.isEmpty()) {
            Files.write(props.toPath(), (property + "\n").getBytes());
        }
        // await blocks until the plugin answers; the answer is a JSON string, not a map.
        JSONObject answer = new JSONObject((String) dart.call("registerChannel").await());
        // Confirms that the code under test read the maker set by ShadowBuild, so a wrong channel
        // cannot come from a stale maker.
        assertEquals(maker, answer.getString("manufacturer"));
        return answer;
    }

    @Test
    public void eachMakerRegistersOnItsOwnChannel() throws Exception {
        setAppKeys();
        // Each row holds the maker, a property line ("" for none) and the expected channel. HUAWEI
        // at EMUI API level 14 gets HW but level 13 falls back to XG, and Xiaomi with only a vivo
        // property also falls back to XG, so a channel needs both the maker and its own property.
        String[][] cases = {
            {"samsung", "", "XG"},
            {"HUAWEI", "ro.build.hw_emui_api_level=14", "HW"},
            {"HUAWEI", "ro.build.hw_emui_api_level=13", "XG"},
            {"Xiaomi", "ro.miui.ui.version.name=V12", "XM"},
            {"Xiaomi", "ro.vivo.os.version=9", "XG"},
            {"vivo", "ro.vivo.os.version=9", "VO"},
            {"OPPO", "ro.build.version.opporom=V7.1", "OP"},
        };
        for (String[] c : cases) {
            JSONObject answer = register(c[0], c[1]);
            // The maker and property prefix every assertion message, so a failure names the row
            // that broke.
            String what = c[0] + " " + c[1];
            assertEquals(what, c[2], answer.getString("channel"));
            assertEquals(what, "ok", answer.getString("success"));
            // The token must be exactly 32 lowercase hex digits.
            assertTrue(what, answer.getString("token").matches("[0-9a-f]{32}"));
        }
    }

    @Test
    public void tokenAnswersTheRegisterCallNotALaterPick() throws Exception {
        setAppKeys();
        ShadowBuild.setManufacturer("Xiaomi");
        Files.write(props.toPath(), "ro.miui.ui.version.name=V12\n".getBytes());
        // Both calls are issued before either is awaited, so two answers are outstanding at once;
        // each must reach the call that asked for it.
        Dart.Answer push = dart.call("registerChannel");
        Dart.Answer pick = dart.call("pickImage", "fileDir", "img", "source", "gallery", "thu", 1);
        assertEquals("XM", new JSONObject((String) push.await()).getString("channel"));
        // With these arguments pickImage answers the empty JSON list "[]", which cannot be
        // mistaken for the channel JSON.
        assertEquals("[]", pick.await());
    }

    @Test
    public void xiaomiAndOppoRefuseEmptyAppKeys() throws Exception {
        // setAppKeys is not called here, so the manifest keys stay at their empty values.
        JSONObject xm = register("Xiaomi", "ro.miui.ui.version.name=V12");
        assertEquals("XM", xm.getString("channel"));
        assertEquals("no", xm.getString("success"));
        // errinfo must be some text followed by a bracketed positive code, e.g. "init failed[3]";
        // "[0]" or an empty bracket does not match.
        assertTrue(xm.getString("errinfo").matches(".+\\[[1-9][0-9]*\\]"));
        // A refused registration carries no token.
        assertFalse(xm.has("token"));

        JSONObject op = register("OPPO", "ro.build.version.opporom=V7.1");
        assertEquals("OP", op.getString("channel"));
        assertEquals("no", op.getString("success"));
        assertTrue(op.getString("errinfo").matches(".+\\[[1-9][0-9]*\\]"));
    }
}
