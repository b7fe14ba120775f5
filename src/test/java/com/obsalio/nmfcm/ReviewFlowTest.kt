/*
 * Checks the in-app review request on a Robolectric activity in two cases. With the PlayDevice
 * open for the whole flow the request succeeds; with the device already closed the real request
 * fails. A failure is both logged as an error and sent to the core SDK as an event carrying the
 * same message.
 */
package com.obsalio.nmfcm

import android.app.Activity
import com.obsalio.Obsalio
import com.obsalio.stubs.PlayDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewFlowTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host()

    @Test
    fun inAppReviewIsLaunched() {
        PlayDevice(location = null, token = "t").use {
            // The device stays open through idle(), so the review Tasks complete while it is in
            // place.
            Host.register()!!.requestInAppReview(activity, host)
            idle()
        }
        assertEquals(listOf("i: In App review flow was launched.", "i: In App review was successfully requested."), host.said)
    }

    @Test
    fun failedReviewRequestIsLoggedAndSentAsEvent() {
        val component = PlayDevice(location = null, token = "t").use { Host.register()!! }
        // Without the Play Store the real review request fails.
        component.requestInAppReview(activity, host)
        // The failure arrives later, not within the call, so the test waits for the event that
        // marks reporting as finished.
        Host.await("review failure reported") { Obsalio.events.isNotEmpty() }

        assertTrue(host.said.toString(), host.said.contains("e: In App Review request was failed."))
        val event = Obsalio.events.single()
        assertEquals("inAppReview", event.name)
        assertTrue(host.said.contains("e: ${event.message}"))
        assertTrue(event.message, event.message.startsWith("Review request was failed. Reason :: "))
    }
}
