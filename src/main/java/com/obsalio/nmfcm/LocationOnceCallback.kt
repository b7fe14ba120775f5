/*
 * Takes a single location update: the callback unregisters itself on the first result and stores
 * that location in the controller, without sending an event or touching geofences.
 */
package com.obsalio.nmfcm

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.obsalio.LocationOperationResult

class LocationOnceCallback(
    private val controller: GeofenceController,
    private val locationOperationResult: LocationOperationResult
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // To stop further updates, you can call removeLocationUpdates.
        val locationClient = controller.getLocationClient()
        locationClient?.removeLocationUpdates(this)

        controller.updateLocation(locationResult.lastLocation, locationOperationResult)
    }
}
