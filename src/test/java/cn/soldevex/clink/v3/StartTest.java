/*
 * Builds MainActivity through setup on a build that is not signed as expected, and checks that it
 * shows the tamper toast, finishes, and registers no plugin handler. A method call sent on the
 * plugin's channel is therefore answered as not implemented.
 */
package cn.soldevex.clink.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void unsignedBuildIsRefusedBeforeAnyPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("安装包被篡改，请重新下载安装！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Dart.Answer answer = new Dart.Answer();
        // Sends the call straight through the registrar's binary messenger, with a Dart.Answer as
        // the reply handler, so no Dart-side helper is involved.
        activity.registrarFor("cn.soldevex.clink.v3.CLFlutterPlugin").messenger()
                .send("cn.soldevex.clink.v3.CLFlutterPlugin", new MethodCall("getAddrV2", null), answer);
        assertTrue(answer.notImplemented);
    }
}
