// Location stand-in (a device): one position fix.
package com.tencent.d.a;

public class b {
    private final double latitude;
    private final double longitude;

    b(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Latitude in degrees. */
    public double b() {
        return latitude;
    }

    /** Longitude in degrees. */
    public double c() {
        return longitude;
    }
}
