/*
 * Drives the geofence and location side of the component through Robolectric. A PlayDevice records
 * the geofence requests and removals, and its location and geofencing clients can be stubbed to
 * fail. Each test gets a fresh device, registers a component in @Before and closes the device in
 * @After. One Host serves as both logger and result, so its lists show what the library reported.
 * Task callbacks complete only when the main looper is idled, which monitor() and the explicit
 * idle() calls do before asserting. transition() builds the Intent extras that GeofencingEvent
 * reads, so handleGeofenceTransition can be fed events without the OS.
 */
package com.obsalio.nmfcm

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.tasks.Tasks
import com.obsalio.NMProviderComponent
import com.obsalio.ObsalioGeofence
import com.obsalio.stubs.PlayDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * All regions lie due north of here on the same meridian. Since 0.001 degree of latitude is
     * roughly 111 m, near is about 111 m away, mid about 1.1 km and far about 11 km.
     */
    private val here = location(41.0, 29.0)
    private val near = ObsalioGeofence("near", 41.001, 29.0, 50f)
    private val mid = ObsalioGeofence("mid", 41.01, 29.0, 100f)
    private val far = ObsalioGeofence("far", 41.1, 29.0, 100f)
    private val device = PlayDevice(location = here, token = "t")
    private val host = Host()
    private lateinit var component: NMProviderComponent

    @Before
    fun register() {
        component = Host.register()!!
        // Without this grant the library keeps the old geofences and only logs an error, as
        // withoutBackgroundLocationTheOldSetStays shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @After
    fun close() = device.close()

    private fun monitor(vararg regions: ObsalioGeofence) {
        // The same Host is passed as both logger and result.
        component.performLocationOperations(regions.toList(), host, host)
        idle()
    }

    /**
     * Gives one inner list per addGeofences request, in the order requested, holding the request
     * ids of that request's geofences.
     */
    private fun registeredIds() = device.addedRequests.map { request -> request.geofences.map { it.requestId } }

    /**
     * Uses the extras GeofencingEvent.fromIntent reads: the transition type, the triggering
     * location and each geofence as a marshalled byte array.
     */
    private fun transition(type: Int, vararg ids: String) = Intent().apply {
        putExtra("com.google.android.location.intent.extra.transition", type)
        putExtra("com.google.android.location.intent.extra.triggering_location", here)
        // Geofence.Builder.build needs a region, an expiration and transition types. The request
        // id is the only part these tests vary.
        putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(ids.map { id ->
            val parcel = Parcel.obtain()
            (Geofence.Builder().setRequestId(id).setCircularRegion(41.0, 29.0, 100f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build() as Parcelable).writeToParcel(parcel, 0)
            // The parcel is recycled once its bytes are copied out.
            parcel.marshall().also { parcel.recycle() }
        }))
    }

    @Test
    fun monitoringSendsLocationAndReplacesGeofencesNearestFirst() {
        // Regions are given out of order and are registered sorted by distance from the last
        // location.
        monitor(far, near, mid)
        assertEquals(listOf(here), host.savedLocations)
        assertEquals(listOf(here), host.locationEvents)
        // The old set is removed once, before the new one is added in a single request.
        assertEquals(1, device.removals)
        assertEquals(listOf(listOf("near", "mid", "far")), registeredIds())
        assertTrue(host.said.contains("i: New geofence list was added to the OS."))
    }

    @Test
    fun activeGeofenceLimitKeepsNearestAndAddsControlGeofence() {
        // 96 lies outside 1 to 95, so it is only logged and the limit stays 2.
        component.setActiveGeofenceLimit(2, host, host)
        component.setActiveGeofenceLimit(96, host, host)
        monitor(far, near, mid)

        // With limit 2 only near and mid are kept. A separate, earlier request adds the control
        // geofence, centred on the current location.
        assertEquals(listOf(listOf("netmeraGeofenceRequestId313"), listOf("near", "mid")), registeredIds())
        val control = device.addedRequests[0].geofences[0]
        // The control radius reaches the edge of the farthest kept region: about 1112 m to mid
        // minus mid's 100 m radius, roughly 1012 m.
        assertEquals(here.distanceTo(location(mid.latitude, mid.longitude)) - mid.radius, control.radius, 0.01f)
        assertEquals(here.latitude, control.latitude, 1e-9)
        assertTrue(host.said.contains("i: Geofence active limit must be between 1 and 95"))
        assertTrue(host.said.contains("i: Control geofence was added!"))
    }

    @Test
    fun regionsWithoutRadiusAreSkipped() {
        // A region with zero radius is left out, while the rest of the list is still registered.
        monitor(ObsalioGeofence("flat", 41.0, 29.0, 0f), near)
        assertEquals(listOf(listOf("near")), registeredIds())
    }

    @Test
    fun withoutBackgroundLocationTheOldSetStays() {
        // This denial overrides the grant made in @Before.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        monitor(near)
        // Nothing is removed either, so a missing permission leaves the previously registered
        // geofences in place.
        assertEquals(0, device.removals)
        assertEquals(emptyList<Any>(), device.addedRequests)
        assertTrue(host.said.contains("e: Geofences could not be added. Check for background permissions."))
    }

    @Test
    fun withNoLastLocationFreshUpdatesAreAskedForThenGeofencesReplaced() {
        // With no last location the library asks for updates. The location is set again before
        // idle(), so the update it receives carries here.
        device.location = null
        component.performLocationOperations(listOf(near), host, host)
        device.location = here
        idle()
        // Updates are removed after the first fix, so only one location event is sent.
        verify(device.locationClient).removeLocationUpdates(any(LocationCallback::class.java))
        assertEquals(listOf(here), host.locationEvents)
        assertEquals(listOf(listOf("near")), registeredIds())
    }

    @Test
    fun failuresReachResultAsTexts() {
        // Each round stubs one more step to fail, and earlier stubs stay. So round two gets a
        // location, and round three still has the failing add stubbed.
        `when`(device.locationClient.lastLocation).thenReturn(Tasks.forException(ApiException(Status(17))))
        monitor(near)
        `when`(device.locationClient.lastLocation).thenReturn(Tasks.forResult(here))
        `when`(device.geofencingClient.addGeofences(any(), any())).thenReturn(Tasks.forException(ApiException(Status(1001))))
        // Each later round uses a freshly registered component.
        component = Host.register()!!
        monitor(near)
        `when`(device.geofencingClient.removeGeofences(any(PendingIntent::class.java)))
            .thenReturn(Tasks.forException(ApiException(Status(1000))))
        component = Host.register()!!
        monitor(near)

        // Round three reports only the removal failure, though its add is still stubbed to fail.
        // The last-location text is the ApiException message: the code, a colon and the empty
        // status message.
        assertEquals(
            listOf(
                "failure: Last location cannot be retrieved. Reason :: 17: ",
                "failure: Add Geofence failure. Too many geofences are registered by this app. code:1001",
                "failure: Geofence removing was failed. Geofence service is not available now. code:1000"
            ),
            host.said.filter { it.startsWith("failure") }
        )
    }

    @Test
    fun errorCodesAreDescribed() {
        // Codes 1000 to 1002 get their own texts. 1004 and 1005 get the generic text with the
        // code, and 13 gets the generic text alone.
        assertEquals(
            listOf(
                "Geofence service is not available now. code:1000",
                "Too many geofences are registered by this app. code:1001",
                "Too many PendingIntents are given to addGeofences. code:1002",
                "Unknown geofence error. code:1004",
                "Unknown geofence error. code:1005",
                "Unknown geofence error."
            ),
            listOf(1000, 1001, 1002, 1004, 1005, 13).map { GeofenceController.describeErrorCode(context, it) }
        )
    }

    @Test
    fun dwellEntersOnceAndExitLeavesOnlyWhenInside() {
        // The event ids a and b are not in this list, yet events are still produced for them.
        val geofences = listOf<Any?>(near)
        component.handleGeofenceTransition(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "a"), geofences, host, host)
        // The second DWELL for a gives no event, because Host now marks a as inside.
        component.handleGeofenceTransition(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "a"), geofences, host, host)
        // One EXIT carries two ids. a is inside, so it exits and is marked outside; b was never
        // entered, so its exit is logged as noisy and dropped.
        component.handleGeofenceTransition(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "a", "b"), geofences, host, host)

        assertEquals(listOf("ENTER a", "EXIT a"), host.geofenceEvents)
        // The triggering location is saved once per handled transition, the repeated DWELL
        // included.
        assertEquals(listOf(here, here, here), host.savedLocations)
        assertTrue(host.said.contains("i: Noisy EXIT ignored for id = b"))
    }

    @Test
    fun controlRegionExitRestartsMonitoring() {
        // Exiting the control geofence's request id produces no geofence event and restarts
        // monitoring with the list passed in.
        component.handleGeofenceTransition(
            transition(Geofence.GEOFENCE_TRANSITION_EXIT, "netmeraGeofenceRequestId313"), listOf(near), host, host
        )
        idle()
        assertEquals(emptyList<String>(), host.geofenceEvents)
        assertEquals(1, device.removals)
        // No limit is set here, so the restart registers near alone, without a control geofence.
        assertEquals(listOf(listOf("near")), registeredIds())
    }

    @Test
    fun unusableTransitionEventsFail() {
        val noGeofences = transition(Geofence.GEOFENCE_TRANSITION_EXIT)
        // Tries a null intent, an intent without extras, one carrying only an error code, and a
        // well-formed EXIT with no geofences.
        for (intent in listOf(null, Intent(), Intent().putExtra("gms_error_code", 1000), noGeofences)) {
            component.handleGeofenceTransition(intent, emptyList(), host, host)
        }
        // host.said holds nothing else, so none of these cases logs through i or e.
        assertEquals(
            listOf(
                "failure: Cannot handle geofence event",
                "failure: Cannot handle geofence event",
                "failure: Geofence transition failure! :: 1000",
                "failure: Geofence transition failure! Reason: No matching geofence!"
            ),
            host.said
        )
    }

    @Test
    fun lastLocationRefreshStoresOneFreshLocation() {
        // The refresh goes through a location update, which is removed after the first fix, as the
        // verify below checks.
        component.retrieveLastLocationAndSave(host)
        idle()
        verify(device.locationClient).removeLocationUpdates(any(LocationCallback::class.java))
        assertEquals(listOf(here), host.savedLocations)
        // The fix is saved, but unlike performLocationOperations no location event is prepared.
        assertEquals(emptyList<Any>(), host.locationEvents)
    }

    @Test
    fun killRemovesAllGeofencesAndDropsLocationClient() {
        // kill removes every geofence once and drops the location client.
        component.kill()
        idle()
        assertEquals(1, device.removals)
        component.retrieveLastLocationAndSave(host)
        idle()
        // No update request and no saved location show that the refresh after kill does nothing.
        verify(device.locationClient, never()).requestLocationUpdates(any(), any(LocationCallback::class.java), any())
        assertEquals(emptyList<Any>(), host.savedLocations)
    }
}
