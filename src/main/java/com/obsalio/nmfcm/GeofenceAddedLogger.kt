/*
 * Logs an info message when a geofence add completes, ignoring the result value and choosing the
 * text by isControl.
 */
package com.obsalio.nmfcm

import com.obsalio.ObsalioLogger

internal class GeofenceAddedLogger(private val isControl: Boolean, private val logger: ObsalioLogger) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        if (isControl)
            logger.i("Control geofence was added!")
        else
            logger.i("New geofence list was added to the OS.")
    }

}
