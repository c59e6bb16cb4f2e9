/*
 * Tests CLFlutterPlugin through the Dart helper's method channel: weighted address picking in
 * getAddrV2, the notImplemented answer for unknown calls, forwarding of event-bus events to Dart
 * as onClientEvent, and the relaunch of MainActivity with a quit or update notice.
 */
package cn.soldevex.clink.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.soldevex.edu.client.event.ClClientEventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLFlutterPluginTest {
    private final Dart dart = new Dart();

    @Test
    public void getAddrV2PicksByWeight() throws Exception {
        String two = "[{\"addr\":\"http://a.test\",\"weight\":1},{\"addr\":\"http://b.test\",\"weight\":1}]";
        HashSet<Object> seen = new HashSet<Object>();
        // 200 rounds make it near certain that equal weights pick both addresses, while a zero
        // weight must not win in any round.
        for (int i = 0; i < 200; i++) {
            // getAddrV2 may answer later, so await runs the looper until an answer arrives.
            seen.add(dart.call("getAddrV2", "svrAddr", two).await());
            assertEquals("http://b.test", dart.call("getAddrV2", "svrAddr",
                    "[{\"addr\":\"http://a.test\",\"weight\":0},{\"addr\":\"http://b.test\",\"weight\":3}]").await());
            assertEquals("http://a.test", dart.call("getAddrV2", "svrAddr",
                    "[{\"addr\":\"http://a.test\",\"weight\":2},{\"addr\":\"http://b.test\",\"weight\":0}]").await());
        }
        assertEquals(new HashSet<Object>(Arrays.asList("http://a.test", "http://b.test")), seen);
        // Unparsable JSON and an empty list both answer with an empty string.
        assertEquals("", dart.call("getAddrV2", "svrAddr", "not json").await());
        assertEquals("", dart.call("getAddrV2", "svrAddr", "[]").await());
    }

    @Test
    public void unknownCallIsNotImplemented() {
        assertTrue(dart.call("noSuchMethod").notImplemented);
    }

    @Test
    public void busEventReachesDart() {
        ClClientEventBus.getInstance().fireEvent("aliPayEvent", "{\"status\":\"9000\"}");
        // This event is not forwarded, so exactly one onClientEvent call reaches Dart.
        ClClientEventBus.getInstance().fireEvent("notForwarded", "x");

        assertEquals(Collections.singletonList("{\"status\":\"9000\"}"), dart.events("aliPayEvent"));
        assertEquals(1, dart.received("onClientEvent").size());
    }

    @Test
    public void restartAndUpdateRelaunchAndTellDart() {
        dart.call("restartApplication");
        Intent launch = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The relaunch clears the activities above MainActivity, and Dart is told state 1 through
        // onQuitEvent.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(1, ((Map<?, ?>) dart.received("onQuitEvent").get(0)).get("state"));

        // updateApplication relaunches MainActivity the same way but signals onUpdateEvent
        // instead.
        dart.call("updateApplication");
        assertEquals(MainActivity.class.getName(), shadowOf(dart.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ((Map<?, ?>) dart.received("onUpdateEvent").get(0)).get("state"));
    }
}
