/*
 * Checks what registration does with and without Play services appearing available, and the fixed
 * facts the component reports. Registration's outcome is read both from the OBSALIO log tag and
 * from what Host.register returns.
 */
package com.obsalio.nmfcm

import com.google.android.gms.common.GoogleApiAvailability
import com.obsalio.Obsalio
import com.obsalio.stubs.PlayDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProviderTest {

    /**
     * Robolectric resets captured logs between tests, so the exact-list asserts see only this
     * test's lines.
     */
    private fun obsalioLog() = ShadowLog.getLogsForTag("OBSALIO").map { it.msg }

    @Test
    fun registerWithPlayServicesHandsComponentToCoreSdk() {
        PlayDevice(location = null, token = "t").use {
            assertTrue(Host.register() is ObsalioFcmComponent)
        }
        assertEquals(listOf("Obsalio FCM Component was initialized."), obsalioLog())
    }

    @Test
    fun registerWithoutPlayServicesOnlyLogs() {
        // No PlayDevice is open here, so Play services appear absent, registration hands over
        // nothing and only the reason is logged.
        assertNull(Host.register())
        assertEquals(
            listOf("Obsalio FCM Component was NOT initialized. Reason :: GooglePlayServices are not available on device."),
            obsalioLog()
        )
    }

    @Test
    fun providerFacts() {
        val component = PlayDevice(location = null, token = "t").use { Host.register()!! }
        assertEquals("google", component.provider)
        assertEquals("https://play.google.com/store/apps/details?id=", component.marketUrl)
        // The version number is the Play services client library's own constant.
        assertEquals(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE, component.mainServiceVersionNr)
    }
}
