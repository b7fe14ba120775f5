/*
 * Orders geofences by how far the controller's last known location is from each fence's edge, for
 * use as a sort comparator, and throws if getLastLocation returns null.
 */
package com.obsalio.nmfcm

import android.location.Location
import com.obsalio.ObsalioGeofence
import kotlin.math.abs

class GeofenceDistanceComparator(private val manager: GeofenceController) : (ObsalioGeofence, ObsalioGeofence) -> Int {

    override fun invoke(firstGeofence: ObsalioGeofence, secondGeofence: ObsalioGeofence): Int {

        val firstLocation = Location("").apply {
            latitude = firstGeofence.latitude
            longitude = firstGeofence.longitude
        }

        val secondLocation = Location("").apply {
            latitude = secondGeofence.latitude
            longitude = secondGeofence.longitude
        }

        // The distance to the edge is the absolute gap between center distance and radius, so
        // being 70 m from the center of a 100 m fence and 130 m from it both give 30.
        val firstDistance = abs((manager.getLastLocation()!!.distanceTo(firstLocation)) - firstGeofence.radius)
        val secondDistance = abs((manager.getLastLocation()!!.distanceTo(secondLocation)) - secondGeofence.radius)

        return when {
            firstDistance > secondDistance -> {
                1
            }
            firstDistance < secondDistance -> {
                -1
            }
            else -> {
                0
            }
        }
    }

}
