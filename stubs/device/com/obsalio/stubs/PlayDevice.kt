/*
 * Stand-in for what a real device has and this machine lacks: the Play services app, the Play Store
 * and Firebase's servers. With Mockito's static mocks, the Google entry points that the library calls
 * answer from what the run hands in. Static mocks hold only on the thread that made them.
 */
package com.obsalio.stubs

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.messaging.FirebaseMessaging
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`

/** The device's last known location, and the push token that Firebase would give. */
class PlayDevice(var location: Location?, var token: String) : AutoCloseable {

    val locationClient: FusedLocationProviderClient = mock(FusedLocationProviderClient::class.java)
    val geofencingClient: GeofencingClient = mock(GeofencingClient::class.java)

    /** Each request handed to addGeofences, in order. */
    val addedRequests = mutableListOf<GeofencingRequest>()
    var removals = 0

    private val statics = listOf(
        mockStatic(GoogleApiAvailability::class.java),
        mockStatic(LocationServices::class.java),
        mockStatic(FirebaseMessaging::class.java),
        mockStatic(ReviewManagerFactory::class.java)
    )

    init {
        val availability = mock(GoogleApiAvailability::class.java)
        // Play services always count as available here, whereas the real check returns an error
        // code when they are missing or outdated.
        `when`(availability.isGooglePlayServicesAvailable(any(Context::class.java)))
            .thenReturn(ConnectionResult.SUCCESS)
        `when`(GoogleApiAvailability.getInstance()).thenReturn(availability)

        `when`(LocationServices.getFusedLocationProviderClient(any(Context::class.java))).thenReturn(locationClient)
        `when`(locationClient.lastLocation).thenAnswer { Tasks.forResult(location) }
        // Updates arrive once, on the looper that asked for them.
        `when`(
            locationClient.requestLocationUpdates(
                any(LocationRequest::class.java), any(LocationCallback::class.java), any(Looper::class.java)
            )
        ).thenAnswer {
            val callback = it.getArgument<LocationCallback>(1)
            Handler(it.getArgument<Looper>(2)).post {
                // The real client keeps delivering at the request's interval until updates are
                // removed; here a null location gives one empty result.
                callback.onLocationResult(LocationResult.create(listOfNotNull(location)))
            }
            Tasks.forResult<Void>(null)
        }
        `when`(locationClient.removeLocationUpdates(any(LocationCallback::class.java)))
            .thenReturn(Tasks.forResult(null))

        `when`(LocationServices.getGeofencingClient(any(Context::class.java))).thenReturn(geofencingClient)
        // This call never fails, whereas the real call fails without location permission.
        `when`(geofencingClient.addGeofences(any(GeofencingRequest::class.java), any(PendingIntent::class.java)))
            .thenAnswer {
                addedRequests.add(it.getArgument(0))
                Tasks.forResult<Void>(null)
            }
        `when`(geofencingClient.removeGeofences(any(PendingIntent::class.java))).thenAnswer {
            removals++
            Tasks.forResult<Void>(null)
        }

        val messaging = mock(FirebaseMessaging::class.java)
        // The token task always succeeds at once, whereas Firebase's can fail, for example without
        // a network.
        `when`(messaging.token).thenAnswer { Tasks.forResult(token) }
        `when`(FirebaseMessaging.getInstance()).thenReturn(messaging)

        `when`(ReviewManagerFactory.create(any(Context::class.java))).thenAnswer {
            FakeReviewManager(it.getArgument(0))
        }
    }

    override fun close() = statics.forEach { it.close() }
}
