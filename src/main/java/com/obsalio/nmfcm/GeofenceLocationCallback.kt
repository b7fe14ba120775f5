/*
 * One-shot location callback that unregisters itself on the first result, stores that location in
 * the controller, sends a location event, and then re-registers the given geofences through
 * checkPermissionAndReplace.
 */
package com.obsalio.nmfcm

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger

class GeofenceLocationCallback(
    private val manager: GeofenceController,
    private val locationOperationResult: LocationOperationResult,
    private val geofenceList: List<ObsalioGeofence>,
    private val logger: ObsalioLogger
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // To stop further updates, you can call removeLocationUpdates.
        val locationClient = manager.getLocationClient()
        locationClient?.removeLocationUpdates(this)

        // The location is stored first, so the controller holds the new position before the event
        // and the geofence replacement run.
        manager.updateLocation(locationResult.lastLocation, locationOperationResult)
        //Send location updated event.
        locationOperationResult.prepareLocationEvent(locationResult.lastLocation)
        manager.checkPermissionAndReplace(geofenceList, logger, locationOperationResult)
    }


}
