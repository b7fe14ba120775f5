/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

public class ObsalioGeofence {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public ObsalioGeofence(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
