/*
 * Records every callback the library makes, as a core SDK would receive it, and lets tests
 * register afresh and wait on background work. Geofence inside marks are kept per Host instance,
 * so a transition handled later sees the marks set by earlier ones. Obsalio's state is static and
 * shared across tests, which is why register() clears it before registering.
 */
package com.obsalio.nmfcm

import android.location.Location
import android.os.Looper
import com.obsalio.GeofenceEventType
import com.obsalio.LocationOperationResult
import com.obsalio.NMProviderComponent
import com.obsalio.Obsalio
import com.obsalio.ObsalioLogger
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The core SDK's result and logger objects: records what the library tells them. */
class Host : LocationOperationResult, ObsalioLogger {
    /**
     * Log and failure texts in arrival order, prefixed with i:, e: or failure: so that tests can
     * tell them apart.
     */
    val said = mutableListOf<String>()
    val savedLocations = mutableListOf<Location>()
    val locationEvents = mutableListOf<Location?>()
    val geofenceEvents = mutableListOf<String>()
    private val inside = mutableSetOf<String>()

    override fun onLocationShouldBeSet(location: Location) { savedLocations += location }
    override fun prepareLocationEvent(location: Location?) { locationEvents += location }
    override fun onFailure(reason: String) { said += "failure: $reason" }
    /**
     * Both overloads record the same text, and sendEvent is not kept.
     */
    override fun onFailure(reason: String, sendEvent: Boolean) { said += "failure: $reason" }
    override fun isGeofenceInside(geofenceId: String) = geofenceId in inside
    override fun markGeofenceInside(geofenceId: String) { inside += geofenceId }
    override fun markGeofenceOutside(geofenceId: String) { inside -= geofenceId }
    override fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType) {
        geofenceEvents += "$eventType $geofenceId"
    }
    override fun i(message: String) { said += "i: $message" }
    override fun e(message: String) { said += "e: $message" }

    companion object {
        /** Registers the library as the core SDK does, and returns the component it handed over. */
        fun register(): NMProviderComponent? {
            // Clears leftovers from earlier tests. The return value is whatever registration
            // stored, or null if it stored nothing.
            Obsalio.component = null
            Obsalio.tokens.clear()
            Obsalio.pushMessages.clear()
            Obsalio.events.clear()
            NMFCMProvider().register(RuntimeEnvironment.getApplication())
            return Obsalio.component
        }

        /** Waits for work that the library runs on another thread, running what it posts back. */
        fun await(what: String, done: () -> Boolean) {
            // Polls for up to ten seconds, idling the main looper each time so posted results run,
            // and fails with the given text if done() is still false.
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(20)
            }
            assertTrue(what, done())
        }
    }
}

/** Runs what is posted to the main looper, where Google's Task listeners are called. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The provider name is fixed, and only latitude and longitude are set.
 */
fun location(latitude: Double, longitude: Double) = Location("test").apply {
    this.latitude = latitude
    this.longitude = longitude
}
