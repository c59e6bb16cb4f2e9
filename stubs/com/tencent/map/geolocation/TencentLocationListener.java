/*
 * Stand-in for the Tencent location SDK's TencentLocationListener (see TencentLocationManager).
 * location is null when error is not TencentLocation.ERROR_OK.
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String description);
}
