/*
 * Checks that CLApplication's start-up stores "ok" under tbsInit in the deviceInfo preferences and
 * creates its handler, and that running onCreate again keeps both: the same stored flag and the
 * same handler instance.
 */
package cn.soldevex.clink.v3;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CLApplicationTest {
    @Test
    public void x5InitOnFirstStartOnly() {
        // Robolectric has already run onCreate once for this application before the test body
        // starts.
        CLApplication app = (CLApplication) RuntimeEnvironment.getApplication();
        SharedPreferences pre = app.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        CLApplication.XmHandler handler = CLApplication.getHandler();
        assertNotNull(handler);
        assertEquals("ok", pre.getString("tbsInit", null));
        app.onCreate();
        assertEquals("ok", pre.getString("tbsInit", null));
        assertSame(handler, CLApplication.getHandler());
    }
}
