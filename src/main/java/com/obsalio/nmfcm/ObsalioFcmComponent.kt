/*
 * Adapts Firebase and Google Play services to the Obsalio provider component: it fetches push
 * tokens from a secondary or the default FirebaseApp, converts FCM messages to Bundles, runs
 * advertising id and install referrer lookups on coroutines, and drives geofencing through one
 * GeofenceController. Asynchronous work reports through the callback passed in, such as
 * TokenResult or LocationOperationResult. The controller holds the monitoring flag, limit and
 * location client, while per-id inside or outside state lives behind LocationOperationResult.
 */
package com.obsalio.nmfcm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.obsalio.AdIdResult
import com.obsalio.GeofenceEventType
import com.obsalio.InstallReferrerResult
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.NMProviderComponent
import com.obsalio.ObsalioLogger
import com.obsalio.RemoteMessageResult
import com.obsalio.TokenResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ObsalioFcmComponent(private val context: Context) : NMProviderComponent {

    /**
     * Shared by the location methods and kill, so its settings last as long as this component.
     */
    private val geofenceManager = GeofenceController(context)

    companion object {

        // Maps a finished token task to one TokenResult call: the token with a null error on
        // success, otherwise null and a message that adds the exception text only when it is
        // non-empty.
        internal fun onDefaultTokenComplete(result: TokenResult, task: Task<String?>) {
            if (task.isSuccessful) {
                result.onTokenReceived(task.result, null)
            } else {
                var err = "Token cannot be retrieved for FirebaseApp."
                if (task.exception != null && !TextUtils.isEmpty(task.exception!!.message)) {
                    err = "Token cannot be retrieved for FirebaseApp. Reason :: " +
                        "${task.exception!!.message}"
                }
                result.onTokenReceived(null, err)
            }
        }

        internal fun onSecondaryTokenComplete(result: TokenResult, task: Task<String?>) {
            if (task.isSuccessful) {
                result.onTokenReceived(task.result, null)
            } else {
                var err = "Token cannot be retrieved for secondary FirebaseApp."
                if (task.exception != null && !TextUtils.isEmpty(task.exception!!.localizedMessage)) {
                    err = "Token cannot be retrieved for secondary FirebaseApp. Reason :: " +
                        "${task.exception!!.localizedMessage}"
                }
                result.onTokenReceived(null, err)
            }
        }
    }

    /**
     * Get application push token.
     * Uses the secondary FirebaseApp if one is configured, otherwise the default one.
     */
    override fun getDeviceToken(senderId: String, result: TokenResult) {

        // Initializes the default app only when no FirebaseApp exists yet, so
        // FirebaseMessaging.getInstance below has a default app and repeat calls do not initialize
        // again.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
        // Looks up an optional string resource by name; getIdentifier returns 0 when the app
        // defines none, which skips the secondary app.
        val resourceId = context.resources.getIdentifier(
            "secondaryFirebaseAppName",
            "string",
            context.packageName
        )

        // Secondary Firebase
        var secondaryFirebase: FirebaseApp? = null
        if (resourceId != 0) {
            val firebaseName = context.resources.getString(resourceId)
            // Get firebase instance from firebase name
            if (!TextUtils.isEmpty(firebaseName)) {
                // FirebaseApp.getInstance throws when no app was initialized under this name, and
                // nothing in this method catches it.
                secondaryFirebase = FirebaseApp.getInstance(firebaseName)
            }
        }

        // Decide to use main or secondary Firebase instance
        if (secondaryFirebase?.get(FirebaseMessaging::class.java) != null) {
            secondaryFirebase[FirebaseMessaging::class.java].token.addOnCompleteListener { task ->
                onSecondaryTokenComplete(result, task)
            }
        } else {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                onDefaultTokenComplete(result, task)
            }
        }
    }

    /**
     * Returns the Google Play services version code the library was built against.
     */
    override fun getMainServiceVersionNr(): Int {
        // A compile-time constant of the linked Play services library, not the version installed
        // on the device.
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
    }

    /**
     * Get application advertising ID.
     */
    override fun getAdId(context: Context, result: AdIdResult) {
        // The lookup blocks, so it runs on an IO coroutine; this method returns at once and the
        // result arrives later on that worker thread.
        CoroutineScope(Dispatchers.IO).launch {
            AdIdFetcher(context, result).fetch()
        }
    }

    /**
     * Check if received remote message is an FCM message carrying Obsalio data.
     */
    override fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean {
        if (remoteMessage is RemoteMessage) {
            // Only the "_nm" key in the data payload marks a Obsalio message; every other FCM
            // message returns false.
            if (remoteMessage.data.containsKey("_nm")) return true
        }
        return false
    }

    /**
     * Converts the FCM remote message data into a Bundle and passes it,
     * together with the sender id, to the result.
     */
    override fun getBundleFromRemoteMsg(
        remoteMessage: Any?,
        result: RemoteMessageResult
    ) {
        if (remoteMessage is RemoteMessage) {
            if (remoteMessage.data == null) {
                result.onRemoteMessageParsed(null, null, "Received push data is null!")
                return
            }

            val pushData = Bundle()
            // Each data entry is copied as a String, so a payload with keys _nm and a yields a
            // Bundle with exactly those two string keys.
            for (key in remoteMessage.data.keys) {
                pushData.putString(key, remoteMessage.data[key])
            }

            result.onRemoteMessageParsed(
                remoteMessage.senderId, pushData, null
            )
        } else {
            result.onRemoteMessageParsed(
                null, null,
                "Remote message does not belong to FCM."
            )
        }
    }

    override fun getProvider(): String {
        return "google"
    }

    override fun trackInstallReferrer(
        context: Context,
        savedReferrer: String?,
        savedClickTime: String?,
        result: InstallReferrerResult
    ) {
        // The launch argument overrides the scope's IO dispatcher, so fetch starts on
        // Dispatchers.Default; it only opens the connection, and the referrer arrives later
        // through the handler.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Default) {
            InstallReferrerFetcher(context, savedReferrer, savedClickTime, result)
            // Open Install Referrer Client Connection
                .fetch()
        }
    }

    override fun getMarketUrl(): String {
        // A store link prefix ending at the id query parameter; it is not a complete link by
        // itself.
        return "https://play.google.com/store/apps/details?id="
    }

    override fun performLocationOperations(
        configGeofenceList: List<Any?>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // The monitoring flag is set on the shared controller before the configured list is handed
        // over.
        geofenceManager.monitoring = true
        geofenceManager.addGeofencesWhenLocated(
            configGeofenceList as List<ObsalioGeofence>, logger, locationOperationResult
        )
    }

    override fun setActiveGeofenceLimit(
        limit: Int,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Only 1 through 95 is accepted: 95 becomes the limit, while 0 or 96 keeps the previous
        // limit and is just logged, with no failure sent.
        if (limit in 1..95) {
            geofenceManager.maxGeofences = limit
        } else {
            logger.i("Geofence active limit must be between 1 and 95")
        }
    }

    /**
     * Handles a geofence transition intent and reports enter/exit events.
     */
    override fun handleGeofenceTransition(
        intent: Intent?,
        geofences: List<Any?>,
        logger: ObsalioLogger,
        locationOperationResult: LocationOperationResult
    ) {

        // A null intent and a null event are treated alike, producing a failure that carries the
        // extra false argument.
        val geofenceEvent = intent?.let { GeofencingEvent.fromIntent(it) }

        if (geofenceEvent == null) {
            locationOperationResult.onFailure("Cannot handle geofence event", false)
            return
        }

        // Error events report the Play services error code and stop before any location is saved.
        if (geofenceEvent.hasError()) {
            locationOperationResult
                .onFailure("Geofence transition failure! :: ${geofenceEvent.errorCode}")
            return
        }

        val triggeredGeofences = geofenceEvent.triggeringGeofences

        // A null or empty trigger list is a failure, also reported before the location is saved.
        if (triggeredGeofences.isNullOrEmpty()) {
            locationOperationResult.onFailure("Geofence transition failure! Reason: No matching geofence!")
            return
        }

        // Save triggered location
        geofenceManager.updateLocation(
            geofenceEvent.triggeringLocation, locationOperationResult
        )

        // Only DWELL and EXIT are handled; an ENTER transition does nothing beyond saving the
        // location, so entry is reported on dwelling rather than on first crossing.
        when (geofenceEvent.geofenceTransition) {

            Geofence.GEOFENCE_TRANSITION_DWELL -> {
                for (geofence in triggeredGeofences) {
                    val locationId = geofence.requestId

                    // Ids already marked inside are skipped, so repeated DWELL events send one
                    // ENTER per id until an EXIT clears the mark.
                    if (locationOperationResult.isGeofenceInside(locationId)) {
                        continue
                    }

                    logger.i("Send geofence ENTER event for id = ${geofence.requestId}")
                    locationOperationResult.markGeofenceInside(locationId)
                    locationOperationResult.prepareGeofenceEvent(
                        locationId, GeofenceEventType.ENTER
                    )
                }
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                var needTop100Update = false

                var isExitFromControllerRegion = false

                for (geofence in triggeredGeofences) {

                    // Leaving the controller region restarts monitoring
                    if (TextUtils.equals(
                            geofence.requestId,
                            "netmeraGeofenceRequestId313"
                        )
                    ) {
                        needTop100Update = true
                        isExitFromControllerRegion = true
                        logger.i(
                            "Exited controller region. Restarting geofence monitoring!"
                        )
                        // The controller region is never reported as an event or marked inside or
                        // outside.
                        continue
                    }

                    val locationId = geofence.requestId

                    // EXIT is sent only for ids marked inside, and the mark is cleared afterwards;
                    // an EXIT for an id that never dwelled is only logged.
                    if (locationOperationResult.isGeofenceInside(locationId)) {
                        logger.i(
                            "Send geofence EXIT event for id = ${geofence.requestId}"
                        )
                        locationOperationResult
                            .prepareGeofenceEvent(locationId, GeofenceEventType.EXIT)
                        locationOperationResult.markGeofenceOutside(locationId)
                    } else {
                        logger.i(
                            "Noisy EXIT ignored for id = ${geofence.requestId}"
                        )
                    }
                }

                // Re-adds the geofences passed to this method, not those from
                // performLocationOperations, once the whole batch has been processed.
                if (isExitFromControllerRegion) {
                    if (needTop100Update) {
                        geofenceManager.monitoring = true
                        geofenceManager.addGeofencesWhenLocated(
                            geofences as List<ObsalioGeofence>, logger, locationOperationResult
                        )
                    }
                }
            }
        }

    }

    override fun retrieveLastLocationAndSave(
        locationOperationResult: LocationOperationResult
    ) {
        val locationRequest =
            LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        // Updates are delivered on the calling thread's looper; a thread without one returns with
        // no callback.
        val looper = Looper.myLooper() ?: return

        geofenceManager.locationClient?.requestLocationUpdates(
            locationRequest,
            LocationOnceCallback(geofenceManager, locationOperationResult),
            looper
        )
    }

    override fun requestInAppReview(
        activity: Activity,
        logger: ObsalioLogger
    ) {
        ReviewFlow.requestReview(activity, logger)
    }

    override fun kill() {
        // Clears geofences through the shared controller; the monitoring flag and limit are left
        // as they are.
        geofenceManager.removeAllGeofences()
    }
}
