/*
 * Handles the result of a last-known-location lookup. A non-null location is stored in the
 * controller, announced as an event and used to replace the geofence list. A null one starts
 * high-accuracy updates, and their GeofenceLocationCallback does the same work once a fix arrives.
 */
package com.obsalio.nmfcm

import android.location.Location
import android.os.Looper
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger
import com.google.android.gms.location.LocationRequest

class LocationFetchLambda(
    private val manager: GeofenceController,
    private val operationResult: LocationOperationResult,
    private val geofenceList: List<ObsalioGeofence>,
    private val logger: ObsalioLogger
) : (Location?) -> Unit {

    override fun invoke(location: Location?) {

        if (location != null) {
            manager.updateLocation(location, operationResult)
            //Send location updated event.
            operationResult.prepareLocationEvent(manager.getLastLocation())
            manager.checkPermissionAndReplace(geofenceList, logger, operationResult)
        } else {
            // Updates are asked for every 10 s and accepted at most every 2 s, but the callback
            // removes itself after its first result.
            val locationRequest = LocationRequest.create().apply {
                interval = 10000L
                fastestInterval = 2000L
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            val looper = Looper.myLooper()
            val locationClient = manager.getLocationClient()
            // Without a Looper on the calling thread or a location client, nothing is requested,
            // so the geofences are not replaced on this path.
            if (looper != null && locationClient != null) {
                locationClient.requestLocationUpdates(
                    locationRequest,
                    GeofenceLocationCallback(
                        manager,
                        operationResult,
                        geofenceList,
                        logger
                    ), looper
                )
            }
        }

    }
}
