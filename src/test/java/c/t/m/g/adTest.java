/*
 * Robolectric tests that load JSON strings into ad through a(String), read cache.c(), call
 * cache.b() and query through the six-argument a. loadMergeAndClear checks how later loads change
 * earlier ones and what b() leaves. ruleLookup checks which keyed rule the query is expected to
 * return for each service, version and platform, with empty string when nothing fits.
 */
package c.t.m.g;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class adTest {
    private final ad cache = new ad();

    /**
     * Fixes the last three lookup arguments at formal, huawei and 20.
     */
    private String get(String service, int ver, String pf) {
        return cache.a(service, ver, pf, "formal", "huawei", "20");
    }

    @Test
    public void loadMergeAndClear() {
        assertEquals("", get("s", 3, "android"));
        cache.a("{\"data\":{\"s\":{\"3\":\"O\"},\"d\":{\"all\":\"D\"}},\"version\":\"1\"}");
        assertEquals("1", cache.c());
        cache.a("{\"data\":{\"s\":{\"all\":\"N\"}},\"version\":\"2\"}");
        // This load has no version, and the test expects neither the version nor d to change: c()
        // stays 2 and d still answers D.
        cache.a("{\"data\":{\"d\":{\"all\":\"Z\"}}}");
        assertEquals("2", cache.c());
        // s now answers N, not O, so the second load's s rules replaced the first's whole, while d
        // kept D from the first load.
        assertEquals("N", get("s", 3, "android"));
        assertEquals("D", get("d", 3, "android"));
        cache.b();
        assertEquals("", cache.c());
        assertEquals("", get("d", 3, "android"));
        // After b(), a load holding only a version is expected to set c() to 9.
        cache.a("{\"version\":\"9\"}");
        assertEquals("9", cache.c());
    }

    @Test
    public void ruleLookup() {
        cache.a("{\"data\":{"
                + "\"s\":{\"3-android-formal-huawei-20\":\"A\",\"3-android\":\"B\",\"all\":\"C\",\"all-android-formal-huawei-20\":\"E\"},"
                + "\"t\":{\"3\":\"x\",\"3-all-all\":\"y\"},\"u\":{\"3-all-all\":\"y\",\"3\":\"x\"},"
                + "\"d\":{\"3-android-formal-huawei-20\":\"A\",\"deviceid\":\"D\",\"all\":\"C\"}}}");
        assertEquals("A", get("s", 3, "android"));
        // With beta, mi and 9 the full key no longer fits, and the test expects the 3-android rule
        // B.
        assertEquals("B", cache.a("s", 3, "android", "beta", "mi", "9"));
        // Version 4 matches no key starting with 3, so the expected answer is E from the
        // all-prefixed full key rather than plain all.
        assertEquals("E", get("s", 4, "android"));
        assertEquals("C", get("s", 4, "ios"));
        assertEquals("", get("t", 4, "ios"));
        // t and u hold the same two keys in swapped order; t expects y and u expects x, so the
        // expected rule is the one listed later.
        assertEquals("y", get("t", 3, "ios"));
        assertEquals("x", get("u", 3, "ios"));
        // d expects D from deviceid even though the full key A also fits.
        assertEquals("D", get("d", 3, "android"));
        assertEquals("", get("none", 3, "android"));
    }
}
