package com.obsalio.nmfcm

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.obsalio.RemoteMessageResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("google.c.sender.id", "4711")
        data.forEach { putString(it.first, it.second) }
    })

    @Test
    fun obsalioPushIsRecognisedAndParsedIntoBundle() {
        val component = ObsalioFcmComponent(RuntimeEnvironment.getApplication())
        val push = message("_nm" to "{\"id\":1}", "title" to "Hello")
        var parsed: Triple<String?, Bundle?, String?>? = null
        val result = RemoteMessageResult { sender, data, error -> parsed = Triple(sender, data, error) }

        assertTrue(component.isObsalioRemoteMsg(push))
        assertFalse(component.isObsalioRemoteMsg(message("title" to "Other")))
        component.getBundleFromRemoteMsg(push, result)

        assertEquals("4711", parsed!!.first)
        assertEquals("{\"id\":1}", parsed!!.second!!.getString("_nm"))
        assertEquals("Hello", parsed!!.second!!.getString("title"))
        assertNull(parsed!!.third)
    }
}
