/*
 * Exercises the push side: fetching the device token, forwarding new tokens and received messages
 * to the core SDK, and recognising and parsing Obsalio pushes. A PlayDevice opened per test with
 * token "token-1" serves FirebaseMessaging, and its token Task can be restubbed to fail. message()
 * builds RemoteMessage objects directly from a Bundle, so no FCM delivery is involved.
 */
package com.obsalio.nmfcm

import android.os.Bundle
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.obsalio.NMProviderComponent
import com.obsalio.Obsalio
import com.obsalio.stubs.PlayDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val device = PlayDevice(location = null, token = "token-1")
    private lateinit var component: NMProviderComponent
    private val tokens = mutableListOf<Pair<String?, String?>>()

    @Before
    fun register() {
        component = Host.register()!!
    }

    @After
    fun close() = device.close()

    private fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        // RemoteMessage reads its sender id from this key, which is where the parsed sender "4711"
        // below comes from.
        putString("google.c.sender.id", "4711")
        data.forEach { putString(it.first, it.second) }
    })

    private fun fetchToken() {
        component.getDeviceToken("4711") { token, error -> tokens += token to error }
        // The token Task's listener runs on the main looper, so idle() delivers the answer before
        // tokens is read.
        idle()
    }

    @Test
    fun deviceTokenComesFromDefaultFirebaseApp() {
        fetchToken()
        assertEquals(listOf("token-1" to null), tokens)
    }

    @Test
    fun failedTokenFetchGivesErrorWithReason() {
        // The Task fails with an IOException, and its message becomes the reason text.
        `when`(FirebaseMessaging.getInstance().token).thenReturn(Tasks.forException(IOException("SERVICE_NOT_AVAILABLE")))
        fetchToken()
        assertEquals(
            listOf(null to "Token cannot be retrieved for FirebaseApp. Reason :: SERVICE_NOT_AVAILABLE"), tokens
        )
    }

    @Test
    fun newTokenReachesCoreSdk() {
        // setupService creates the service as Android would. The forward is awaited because it
        // need not happen inside onNewToken.
        Robolectric.setupService(NMFirebaseService::class.java).onNewToken("token-2")
        // Exact equality works because register() cleared Obsalio.tokens.
        Host.await("new token forwarded") { Obsalio.tokens == listOf("token-2") }
    }

    @Test
    fun receivedPushReachesCoreSdk() {
        val push = message("_nm" to "{}")
        Robolectric.setupService(NMFirebaseService::class.java).onMessageReceived(push)
        Host.await("push forwarded") { Obsalio.pushMessages == listOf(push) }
    }

    @Test
    fun obsalioPushIsRecognisedAndParsedIntoBundle() {
        val push = message("_nm" to "{\"id\":1}", "title" to "Hello")
        val parsed = mutableListOf<Triple<String?, Bundle?, String?>>()

        // Recognition depends on the "_nm" data key, so a message without it is not an Obsalio
        // push.
        assertTrue(component.isObsalioRemoteMsg(push))
        assertFalse(component.isObsalioRemoteMsg(message("title" to "Other")))
        component.getBundleFromRemoteMsg(push) { sender, data, error -> parsed += Triple(sender, data, error) }
        // Any object other than a RemoteMessage is answered with an error and no sender or data.
        component.getBundleFromRemoteMsg("not FCM") { sender, data, error -> parsed += Triple(sender, data, error) }

        assertEquals("4711", parsed[0].first)
        // Every data entry is copied into the Bundle as a string, not only "_nm".
        assertEquals("{\"id\":1}", parsed[0].second!!.getString("_nm"))
        assertEquals("Hello", parsed[0].second!!.getString("title"))
        assertNull(parsed[0].third)
        assertEquals(Triple(null, null, "Remote message does not belong to FCM."), parsed[1])
    }
}
