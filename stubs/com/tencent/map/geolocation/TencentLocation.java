/*
 * Stand-in for the Tencent location SDK's TencentLocation (see TencentLocationManager): a platform
 * fix as the SDK reports it.
 */
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocation {
    public static final int ERROR_OK = 0;

    private final Location fix;

    TencentLocation(Location fix) {
        this.fix = fix;
    }

    /** The platform provider that made the fix ("gps", "network", ...). */
    public String getProvider() {
        return fix.getProvider();
    }

    public double getAltitude() {
        return fix.getAltitude();
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public float getAccuracy() {
        return fix.getAccuracy();
    }
}
