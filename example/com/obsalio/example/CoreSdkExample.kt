/*
 * Registration fills Obsalio.component, so the component is read only after register returns and
 * while the PlayDevice is still open. The message then goes first to isObsalioRemoteMsg and then
 * to getBundleFromRemoteMsg, whose callback prints what the library parsed out of it.
 */
package com.obsalio.example

import com.google.firebase.messaging.RemoteMessage
import com.obsalio.Obsalio
import com.obsalio.nmfcm.NMFCMProvider
import com.obsalio.stubs.PlayDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Plays the core SDK under Robolectric, this library's host here: starts the library as the core
 * SDK does and hands the registered component one push message. Not a test: README.md gives the
 * command that starts it.
 */
@RunWith(RobolectricTestRunner::class)
class CoreSdkExample {

    @Test
    fun run() {
        // Sends Robolectric's captured Log output to standard output, so the library's own log
        // lines appear between the printed results.
        ShadowLog.stream = System.out
        PlayDevice(location = null, token = "example-token").use {
            NMFCMProvider().register(RuntimeEnvironment.getApplication())
            val component = Obsalio.component

            // The "_nm" data key is what makes isObsalioRemoteMsg answer true, as the push tests
            // also expect.
            val push = RemoteMessage.Builder("example@fcm.googleapis.com")
                .addData("_nm", "{\"title\":\"Hello\"}")
                .build()
            println("Obsalio push: ${component.isObsalioRemoteMsg(push)}")
            component.getBundleFromRemoteMsg(push) { sender, data, error ->
                println("Parsed push: sender=$sender, data=$data, error=$error")
            }
        }
    }
}
