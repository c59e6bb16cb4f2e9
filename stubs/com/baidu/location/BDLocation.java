/*
 * Stand-in for the Baidu location SDK's BDLocation (see LocationClient): a platform fix with the
 * SDK's result type, 61 for a GPS fix, 161 for any other provider's fix and 62 when there is none.
 * The coordinates are the fix's own (no datum shift is made here); the coordinate type is the one
 * asked for. There is no address lookup here.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final Location fix;
    private final String coorType;

    /** With no fix, the type is 62 and every number is 0. */
    BDLocation(Location fix, String coorType) {
        if (fix == null) {
            locType = TypeCriteriaException;
        } else {
            locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        }
        this.fix = fix == null ? new Location("none") : fix;
        this.coorType = coorType;
    }

    public int getLocType() {
        return locType;
    }

    /** Satellites used, from the GPS fix's extras ("satellites"); 0 for other fixes. */
    public int getSatelliteNumber() {
        if (locType != TypeGpsLocation || fix.getExtras() == null) {
            return 0;
        }
        return fix.getExtras().getInt("satellites");
    }

    /** For a GPS fix, 1 (good) up to 20 m accuracy, 2 (middling) up to 100 m, else 3; 0 otherwise. */
    public int getGpsAccuracyStatus() {
        if (locType != TypeGpsLocation) {
            return 0;
        }
        return getRadius() <= 20 ? 1 : getRadius() <= 100 ? 2 : 3;
    }

    public String getCoorType() {
        return coorType;
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public double getAltitude() {
        return fix.getAltitude();
    }

    public float getRadius() {
        return fix.getAccuracy();
    }

    public float getDirection() {
        return fix.getBearing();
    }

    public float getSpeed() {
        return fix.getSpeed();
    }

    public String getAddrStr() {
        // Always null here; Baidu fills it when setIsNeedAddress(true) was asked.
        return null;
    }

    public String getBuildingName() {
        return null;
    }
}
