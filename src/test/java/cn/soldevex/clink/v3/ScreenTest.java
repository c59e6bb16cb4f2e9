/*
 * Drives screen-off and screen-on broadcasts and activity stop and restart, then checks the latest
 * wake lock, the shadow connector's auto-reconnect flag and how many onConnectEvent messages
 * reached Dart. Connects count only once initComplete has been called and READ_PHONE_STATE is
 * granted.
 */
package cn.soldevex.clink.v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import cn.soldevex.edu.clconnector.ShadowClClientConnector;
import cn.soldevex.edu.client.network.ClClientConnector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Dart dart = new Dart();
    private final ShadowClClientConnector connector = Shadow.extract(ClClientConnector.getInstance());

    private void screen(String action) {
        dart.activity.sendBroadcast(new Intent(action));
        // Idles the main looper so registered broadcast receivers run before the assertions read
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean locked() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /**
     * Declared after dart, so it is initialised after Dart exists and records events that arrived
     * during setup; connects() counts only those that arrive later.
     */
    private final int before = dart.received("onConnectEvent").size();

    private int connects() {
        return dart.received("onConnectEvent").size() - before;
    }

    @Test
    public void screenOffOnAndBackgroundTakeWakeLockAndReconnect() {
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Marks the connector as not initialised, so the first screen-on below re-enables
        // auto-reconnect but makes no connection, leaving the count at 0.
        ReflectionHelpers.setField(ClClientConnector.getInstance(), "isInit", false);
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(locked());
        assertFalse(connector.isAutoReconnect());
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(locked());
        assertTrue(connector.isAutoReconnect());
        assertEquals(0, connects());

        // After initComplete, a stop takes the wake lock and a restart releases it and connects
        // once, giving a count of 1.
        dart.call("initComplete");
        dart.controller.pause().stop();
        assertTrue(locked());
        dart.controller.restart();
        assertFalse(locked());
        assertEquals(1, connects());

        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        // A screen-off and screen-on pair now reconnects as well: 1 + 1 = 2.
        assertEquals(2, connects());

        // With the permission denied, the stop and restart below neither leave the lock held nor
        // connect, so the count stays at 2.
        shadowOf(dart.activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        dart.controller.stop();
        dart.controller.restart();
        assertFalse(locked());
        assertEquals(2, connects());
    }
}
