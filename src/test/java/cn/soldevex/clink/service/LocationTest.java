/*
 * Tests the location service reached through the plugin's registerListener call, with one test per
 * type: "gps", "tencent" and "baidu". Permissions are granted on the shadow application, fixes are
 * fed to the shadow location manager, and the main looper is idled so the service can deliver;
 * each answer arrives as a locationEvent JSON string that Dart.events collects in order. The baidu
 * helper counts how many 2 s callbacks pass before the single report, which shows which fixes are
 * accepted on which callback.
 */
package cn.soldevex.clink.service;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import cn.soldevex.clink.v3.Dart;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Dart dart = new Dart();
    /**
     * The shadow LocationManager of the helper's activity; tests set enabled providers, last known
     * fixes and simulated fixes on it.
     */
    private final ShadowLocationManager lm = shadowOf((LocationManager) dart.activity.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Rising fix times make each fix newer than the one made before it, which the "tencent" test
     * relies on.
     */
    private long time = 1000;

    private Location fix(String provider, double lat, double lon, int satellites) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(50.25);
        fix.setAccuracy(12.5f);
        fix.setBearing(90);
        fix.setSpeed(1.5f);
        fix.setTime(time++);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        // The satellite count goes into the "satellites" extra, which the baidu answer reports as
        // gpsnumber.
        extras.putInt("satellites", satellites);
        fix.setExtras(extras);
        return fix;
    }

    private List<String> locate(String type, String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Each call registers a fresh listener and returns every locationEvent so far, not only
        // the new ones.
        dart.call("registerListener", "type", type);
        return dart.events("locationEvent");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void platformReportsOneFixOrNoProviderOrNoPermission() throws Exception {
        String no = "{\"success\":\"no\"}";
        lm.setProviderEnabled(GPS_PROVIDER, false);
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        assertEquals(Arrays.asList(no), locate("gps"));

        lm.setProviderEnabled(GPS_PROVIDER, true);
        // Fine permission alone still answers no; the next call adds coarse and then waits for a
        // fix.
        assertEquals(Arrays.asList(no, no), locate("gps", ACCESS_FINE_LOCATION));
        locate("gps", ACCESS_COARSE_LOCATION);
        Location fix = fix(GPS_PROVIDER, 39.5, 116.25, 0);
        lm.simulateLocation(fix);
        // Three seconds pass between fixes, yet the second fix never shows up, so the listener
        // reports once and stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        lm.simulateLocation(fix(GPS_PROVIDER, 40, 117, 0));
        idle();
        // The ok event carries only altitude, latitude and longitude, taken from the first fix.
        String ok = new JSONObject().put("success", "ok").put("altitude", fix.getAltitude())
                .put("latitude", fix.getLatitude()).put("longitude", fix.getLongitude()).toString();
        assertEquals(Arrays.asList(no, no, ok), dart.events("locationEvent"));

        // With GPS off and the network provider on, a network fix still answers the "gps" type,
        // adding a fourth event.
        lm.setProviderEnabled(GPS_PROVIDER, false);
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        locate("gps");
        lm.simulateLocation(fix(NETWORK_PROVIDER, 40, 117, 0));
        idle();
        assertEquals(4, dart.events("locationEvent").size());
    }

    @Test
    public void tencentReportsNewestFixOrError() throws Exception {
        // Without location permission the "tencent" type answers at once with this message.
        String noPermission = "{\"success\":\"no\", \"msg\":\"请先开启定位权限\"}";
        assertEquals(Arrays.asList(noPermission), locate("tencent"));

        // Right after the call only the earlier event exists; the failure message arrives once the
        // looper idles.
        assertEquals(1, locate("tencent", ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE).size());
        idle();
        String failed = "{\"success\":\"no\", \"msg\":\"定位失败\"}";

        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        // The GPS fix has 9 satellites, but the network fix is made later and is the one reported,
        // with provider and accuracy added.
        lm.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 40, 117, 9));
        Location fix = fix(NETWORK_PROVIDER, 39.5, 116.25, 0);
        lm.setLastKnownLocation(NETWORK_PROVIDER, fix);
        locate("tencent");
        idle();
        String ok = new JSONObject().put("success", "ok").put("provider", NETWORK_PROVIDER).put("altitude", fix.getAltitude())
                .put("latitude", fix.getLatitude()).put("longitude", fix.getLongitude()).put("accuracy", fix.getAccuracy()).toString();
        assertEquals(Arrays.asList(noPermission, failed, ok), dart.events("locationEvent"));
    }

    /** Starts the Baidu client and counts its callbacks, one per 2 s scan span, until it reports once. */
    private int baidu(Location fix) {
        // A null fix leaves the last known locations as they are.
        if (fix != null) lm.setLastKnownLocation(fix.getProvider(), fix);
        int before = locate("baidu", ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).size();
        int callbacks = 0;
        // The first step idles 0 ms so the immediate first callback counts as 1; each later step
        // is one 2 s scan span, and the loop stops at the first new event or after 9 steps.
        while (dart.events("locationEvent").size() == before && callbacks < 9) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(callbacks++ == 0 ? 0 : 2000));
        }
        // The extra 20 s of idling and the check after it prove the client reports exactly once
        // and then stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(before + 1, dart.events("locationEvent").size());
        return callbacks;
    }

    private String last() {
        List<String> events = dart.events("locationEvent");
        return events.get(events.size() - 1);
    }

    /**
     * Builds the expected ok JSON for a fix; gpsaccuracy is 1 only for the GPS provider, and
     * address and building are empty.
     */
    private static String ok(int times, Location f) throws Exception {
        boolean gps = GPS_PROVIDER.equals(f.getProvider());
        return new JSONObject().put("success", "ok").put("loctimes", times).put("provider", f.getProvider())
                .put("coortype", "bd09ll").put("altitude", f.getAltitude()).put("latitude", f.getLatitude())
                .put("longitude", f.getLongitude()).put("accuracy", f.getAccuracy()).put("direction", f.getBearing())
                .put("speed", f.getSpeed()).put("gpsnumber", f.getExtras().getInt("satellites"))
                .put("gpsaccuracy", gps ? 1 : 0).put("address", "").put("building", "").toString();
    }

    @Test
    public void baiduGpsFixNeedsFewerSatellitesOnLaterCallbacks() throws Exception {
        Location fix = fix(GPS_PROVIDER, 39.5, 116.25, 2);
        // A GPS fix with 2 satellites is accepted on the 3rd callback, one with 0 satellites only
        // on the 5th.
        assertEquals(3, baidu(fix));
        assertEquals(ok(3, fix), last());
        fix = fix(GPS_PROVIDER, 39.5, 116.25, 0);
        assertEquals(5, baidu(fix));
        assertEquals(ok(5, fix), last());

        // Despite 4 satellites, a fix at longitude -0.5 is answered on the first callback with the
        // GPS failure message instead of being accepted.
        assertEquals(1, baidu(fix(GPS_PROVIDER, 39.5, -0.5, 4)));
        assertEquals("{\"success\":\"no\", \"msg\":\"获取GPS信号失败，请尝试在开阔地域重新请求定位\"}", last());
    }

    @Test
    public void baiduNetworkFixOnSixthCallbackNoFixFailsOnSeventh() throws Exception {
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        Location fix = fix(NETWORK_PROVIDER, 39.5, 116.25, 0);
        // A network fix is accepted on the 6th callback.
        assertEquals(6, baidu(fix));
        assertEquals(ok(6, fix), last());

        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        // With no provider and no fix, the failure comes on the 7th callback.
        assertEquals(7, baidu(null));
        assertEquals("{\"success\":\"no\", \"msg\":\"无法获取有效定位依据，请检查运营商网络或者WiFi网络是否正常开启，尝试重新请求定位\"}", last());
    }

    @Test
    public void baiduAsksForPermission() {
        // The permission request is made from the plugin's MainActivity, so its shadow records the
        // request code and both permissions.
        assertEquals(Arrays.asList("{\"success\":\"no\", \"msg\":\"请先开启GPS定位权限\"}"), locate("baidu"));
        ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(2344, request.requestCode);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
    }
}
