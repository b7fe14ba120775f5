/*
 * Keeps the device's registered geofences in line with a list of regions, using the fused location
 * client and the geofencing client from Google Play services. A known location comes first:
 * addGeofencesWhenLocated fetches the last known location when none is cached, and updateLocation
 * stores it. Then checkPermissionAndReplace checks background permission and, while monitoring is
 * on, removes every geofence tied to the shared pending intent and registers the nearest regions
 * in the removal's completion callback. When there are more regions than maxGeofences, an extra
 * exit-only fence centred on the current location is registered as well.
 */
package com.obsalio.nmfcm

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioGeofenceReceiver
import com.obsalio.ObsalioLogger
import java.util.Collections
import kotlin.math.abs

/**
 * Holds the last accepted location and the monitoring flag; both must be set before a refresh
 * registers anything.
 */
class GeofenceController(private val context: Context) {

    /**
     * Put into the unknown-error text when an add (01) or remove (02) failure is not an
     * ApiException, so logs show which path failed.
     */
    private val addErrorCode: String = "01"
    private val removeErrorCode: String = "02"

    /**
     * Upper bound on registered regions; longer lists are cut to the first maxGeofences after
     * sorting, and the control fence is added on top of them.
     */
    internal var maxGeofences: Int = 90
    /**
     * Nullable because a successful removeAllGeofences sets it to null; after that,
     * addGeofencesWhenLocated with no cached location does nothing and calls no result method.
     */
    internal var locationClient: FusedLocationProviderClient? =
        LocationServices.getFusedLocationProviderClient(context)
    /**
     * Written only by updateLocation, and only with in-range coordinates; sorting and the control
     * fence both read it.
     */
    private var lastLocation: Location? = null
    /**
     * Built once with a fixed request code and target, so every add and remove call in this class
     * works on the same set of geofences.
     */
    private val pendingIntent: PendingIntent? = PendingIntent.getBroadcast(
        context, 313,
        Intent(context, ObsalioGeofenceReceiver::class.java),
        when {
            // The location service adds the geofencing event to this intent when it fires, which
            // needs a mutable PendingIntent.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            }
            else -> {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }
    )
    /**
     * While false, checkPermissionAndReplace neither removes nor adds anything.
     */
    internal var monitoring = false

    /**
     * Only setControlGeofenceRequested is used here, to record whether the last refresh submitted
     * the control fence.
     */
    private val state: NmfcmPrefs = NmfcmPrefs(context)

    fun getLastLocation(): Location? = lastLocation

    fun getLocationClient(): FusedLocationProviderClient? = locationClient

    /**
     * Ignores null and silently drops out-of-range coordinates without calling result; for
     * example, latitude 91.0 returns at once and lastLocation stays as it was.
     */
    fun updateLocation(
        location: Location?, result: LocationOperationResult
    ) {
        if (location != null && (location.latitude < -90.0
                    || location.latitude > 90.0 || location.longitude < -180.0
                    || location.longitude > 180.0)
        ) {
            return
        }
        location?.let {
            lastLocation = it
            // The caller hears about a location only after it passed the range check and was
            // cached.
            result.onLocationShouldBeSet(it)
        }
    }

    fun addGeofencesWhenLocated(
        regions: List<ObsalioGeofence>, logger: ObsalioLogger,
        result: LocationOperationResult
    ) {
        // With no cached location the fetch is asynchronous and continues in LocationFetchLambda;
        // a failed fetch is reported through result.
        if (lastLocation == null) {
            locationClient?.lastLocation?.apply {
                addOnSuccessListener(
                    LocationFetchLambda(this@GeofenceController, result, regions, logger)
                ).addOnFailureListener { e ->
                    result.onFailure("Last location cannot be retrieved. Reason :: ${e.localizedMessage}")
                }
            }
        } else {
            // A cached location is reused as it is, with no new fetch.
            checkPermissionAndReplace(regions, logger, result)
        }
    }


    /**
     * Callback form of the same sequence: store the fetched location, then run the permission
     * check and replacement.
     */
    private fun replaceGeofences(
        regions: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        result: LocationOperationResult
    ): (Location) -> Unit {
        return {
            updateLocation(it, result)
            checkPermissionAndReplace(regions, logger, result)
        }
    }

    /**
     * From Android 10, geofences work in the background only with ACCESS_BACKGROUND_LOCATION;
     * without it the refresh stops with a log entry and no result callback.
     */
    fun checkPermissionAndReplace(
        regions: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        result: LocationOperationResult
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
            if (granted != PackageManager.PERMISSION_GRANTED) {
                logger.e("Geofences could not be added. Check for background permissions.")
                return
            }
        }
        if (monitoring) {
            // New regions are added only inside the removal's completion callback, and only when
            // removal succeeded, so the old set is cleared before the new one is built.
            removeGeofences(addNearestGeofences(regions, this, logger, result), logger, result)
        }
    }

    /**
     * Passes no logger or result, so removal failures here are not reported; on success the
     * location client is dropped.
     */
    fun removeAllGeofences() {
        removeGeofences(resetLocationClient(this), null, null)
    }

    /**
     * Sorts the given list in place using GeofenceDistanceComparator, which is built on this
     * controller; with no cached location the list is left unsorted and a failure is reported.
     */
    fun sortByDistance(
        regions: MutableList<ObsalioGeofence>, operationResult: LocationOperationResult
    ) {
        if (lastLocation == null) {
            operationResult.onFailure("Geofence regions cannot be sorted because location is not known!", false)
            return
        }
        val comparator: (ObsalioGeofence, ObsalioGeofence) -> Int =
            GeofenceDistanceComparator(
                this
            )
        Collections.sort(regions, comparator)
    }

    /**
     * Registers the request on the shared intent; GeofenceAddedLogger handles success, with
     * isInitialTrigger telling the control fence (true) from the region set (false).
     */
    fun addGeofences(
        request: GeofencingRequest,
        isInitialTrigger: Boolean,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            pendingIntent?.apply {
                geofencingClient
                    .addGeofences(request, this)
                    .addOnSuccessListener(
                        GeofenceAddedLogger(
                            isInitialTrigger,
                            logger
                        )
                    )
                    .addOnFailureListener {
                        // Default text for errors that are not ApiException: the unknown-error
                        // string, code 01 and the exception's class name.
                        var text: String =
                            "${context.getString(R.string.nmfcm_geo_unknown_error)} code:$addErrorCode, ${it.javaClass.simpleName}"
                        if (it is ApiException) {
                            // ApiException status codes are turned into readable text by
                            // describeErrorCode.
                            text = describeErrorCode(context, it.statusCode)
                            logger.e(
                                "Geofences could not be added. Check for background permissions.\n$text"
                            )
                        } else {
                            logger.e("Geofences could not be added. \n ${it.localizedMessage}")
                        }
                        locationOperationResult.onFailure("Add Geofence failure. $text")
                    }
            }
        } catch (e: Exception) {
            // Covers exceptions thrown while getting the client or submitting the request, before
            // any listener can run.
            val errorMessage = "Geofence monitoring cannot be started.\n" + e.localizedMessage
            locationOperationResult.onFailure("Add Geofence exception was caught. $errorMessage")
        }
    }


    /**
     * Removal completion callback: after a successful removal with a non-empty list it sorts,
     * trims to maxGeofences, adds the control fence when trimming happened, then registers the
     * kept regions in one request.
     */
    private fun addNearestGeofences(
        regions: List<ObsalioGeofence>,
        controller: GeofenceController,
        logger: ObsalioLogger,
        operationResult: LocationOperationResult
    ): (Task<Void>) -> Unit {
        return {
            if (it.isSuccessful) {
                if (!regions.isNullOrEmpty()) {
                    // Sorts the caller's list itself, not a copy.
                    sortByDistance(regions as MutableList<ObsalioGeofence>, operationResult)
                    var effectiveRegions = regions
                    // Example: with 120 regions and maxGeofences 90, the first 90 sorted regions
                    // are kept and the last 30 are dropped; subList is a view over the sorted
                    // list.
                    if (regions.size > maxGeofences) {
                        logger.i("Select nearest $maxGeofences regions among total ${regions.size} regions.")
                        effectiveRegions = regions.subList(0, maxGeofences)
                        val request: GeofencingRequest?
                        if (lastLocation == null) {
                            operationResult.onFailure("Controller region cannot be created because location is not known!", false)
                            request = null
                        } else {
                            // Becomes the control fence radius: the largest gap between the
                            // current location and any kept region's boundary.
                            var maxDistanceFromLocation = Float.MIN_VALUE
                            for (geofence in effectiveRegions) {
                                val region = Location("")
                                region.latitude = geofence.latitude
                                region.longitude = geofence.longitude
                                // Example: a centre 1,000 m away with radius 200 m gives 800 m; a
                                // centre 50 m away with radius 200 m (device inside) gives 150 m.
                                val distanceFromBoundary: Float =
                                    abs(lastLocation!!.distanceTo(region) - geofence.radius)
                                if (distanceFromBoundary > maxDistanceFromLocation) {
                                    maxDistanceFromLocation = distanceFromBoundary
                                }
                            }
                            // Exit-only fence on the current location that never expires, with a
                            // fixed request id, reaching as far as the farthest kept boundary.
                            val controlGeofence = Geofence.Builder()
                                .setRequestId("netmeraGeofenceRequestId313")
                                .setCircularRegion(
                                    lastLocation!!.latitude,
                                    lastLocation!!.longitude,
                                    maxDistanceFromLocation
                                )
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build()
                            request =
                                GeofencingRequest.Builder()
                                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                                    .addGeofence(controlGeofence)
                                    .build()
                        }
                        // The flag is set as soon as the request is submitted, before its add
                        // result is known; it is false when no location was cached.
                        request?.apply {
                            controller.addGeofences(
                                this,
                                true,
                                logger, operationResult
                            )
                            controller.state.setControlGeofenceRequested(true)
                        } ?: controller.state.setControlGeofenceRequested(false)
                    }
                    // When no trimming happened, effectiveRegions is the whole sorted list.
                    val currentRegionsBag: MutableList<Geofence> = mutableListOf()
                    for (region in effectiveRegions) {
                        // Regions with zero or negative radius are never registered.
                        if (region.radius <= 0.0f) {
                            continue
                        }
                        // Dwell fires after 20 s inside the region,
                        // and alerts may be delayed up to 20 s.
                        val obsalioGeofence = Geofence.Builder()
                            .setRequestId(region.id)
                            .setCircularRegion(
                                region.latitude,
                                region.longitude,
                                region.radius
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(
                                Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL
                            )
                            .setNotificationResponsiveness(20000)
                            .setLoiteringDelay(20000)
                            .build()
                        currentRegionsBag.add(obsalioGeofence)
                    }
                    // No request is sent when every kept region was skipped.
                    if (currentRegionsBag.size != 0) {
                        val manageGeofenceRequest =
                            GeofencingRequest.Builder().setInitialTrigger(
                                GeofencingRequest.INITIAL_TRIGGER_DWELL
                            ).addGeofences(currentRegionsBag)
                                .build()
                        controller.addGeofences(manageGeofenceRequest, false, logger, operationResult)
                    }
                }
            }
        }
    }

    /**
     * Removes every geofence on the shared intent; onCompleteListener runs on both success and
     * failure, and the failure listener also logs and reports. Logger and result may be null, as
     * removeAllGeofences passes.
     */
    fun removeGeofences(
        onCompleteListener: (Task<Void>) -> Unit, logger: ObsalioLogger?,
        locationOperationResult: LocationOperationResult?
    )
    {
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            pendingIntent?.apply {
                geofencingClient
                    .removeGeofences(this)
                    .addOnCompleteListener(onCompleteListener)
                    .addOnFailureListener {
                        // Default text for errors that are not ApiException: the unknown-error
                        // string, code 02 and the exception's class name.
                        var text: String =
                            "${context.getString(R.string.nmfcm_geo_unknown_error)} code:$removeErrorCode, ${it.javaClass.simpleName}"
                        if (it is ApiException) {
                            text = describeErrorCode(context, it.statusCode)
                            logger?.e("Geofence monitoring cannot be removed. \n$text")
                        } else {
                            logger?.e("Geofence monitoring cannot be removed. \n$it")
                        }
                        locationOperationResult?.onFailure("Geofence removing was failed. $text")
                    }
            }
        } catch (e: Exception) {
            val errorMessage = "Geofence monitoring cannot be removed. \n" + e.localizedMessage
            locationOperationResult?.onFailure("Geofence removing was failed. $errorMessage")
        }
    }

    companion object {

        /**
         * Clears the location client only when removal succeeded; from then on, no location can be
         * fetched through it until locationClient is assigned again.
         */
        private fun resetLocationClient(controller: GeofenceController): (Task<Void>) -> Unit {
            return {
                if (it.isSuccessful) {
                    controller.locationClient = null
                }
            }
        }

        @JvmStatic
        fun describeErrorCode(context: Context, statusCode: Int): String {
            return when (statusCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> context.getString(R.string.nmfcm_geo_not_available) + " code:$statusCode"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> context.getString(R.string.nmfcm_geo_too_many_geofences) + " code:$statusCode"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> {
                    context.getString(
                        R.string.nmfcm_geo_too_many_pending_intents
                    ) + " code:$statusCode"
                }
                GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION,
                GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> {
                    context.getString(
                        R.string.nmfcm_geo_unknown_error
                    ) + " code:$statusCode"
                }
                else -> {
                    context.getString(
                        R.string.nmfcm_geo_unknown_error
                    )
                }
            }
        }

    }

}
