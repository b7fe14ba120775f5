/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

import android.location.Location;

public interface LocationOperationResult {
    void onLocationShouldBeSet(Location location);

    void prepareLocationEvent(Location location);

    void onFailure(String reason);

    void onFailure(String reason, boolean sendEvent);

    boolean isGeofenceInside(String geofenceId);

    void markGeofenceInside(String geofenceId);

    void markGeofenceOutside(String geofenceId);

    void prepareGeofenceEvent(String geofenceId, GeofenceEventType eventType);
}
