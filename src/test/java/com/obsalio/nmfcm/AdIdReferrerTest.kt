/*
 * Checks the advertising-id lookup and the install-referrer path. It covers the asynchronous
 * getAdId when Play services are absent, and the reason AdIdFetcher gives for each kind of
 * AdvertisingIdClient.Info. It also covers InstallReferrerHandler's answers for new, saved and
 * foreign referrers, and the ReferrerUtils parsing and duplicate check. The handler is driven with
 * a mocked InstallReferrerClient, so no Play Store connection is made. referrerClient builds that
 * client, and handle collects whatever the result callback reports.
 */
package com.obsalio.nmfcm

import android.content.Context
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obsalio.stubs.PlayDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdIdReferrerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun adIdLookupThatThrowsGivesErrorText() {
        // The device is closed as soon as registration returns, so the component is kept but the
        // lookup later runs without it.
        val component = PlayDevice(location = null, token = "t").use { Host.register()!! }
        // Written from the lookup's side and polled by Host.await, which idles the main looper
        // between checks.
        var answer: Pair<String?, String?>? = null
        // On the dispatcher's thread, with no Play services app, the real lookup throws.
        component.getAdId(context) { adId, error -> answer = adId to error }
        Host.await("ad id answered") { answer != null }
        assertNull(answer!!.first)
        // Only the prefix is fixed. The rest is the thrown exception's text, which is passed as
        // the assertion message so a failure shows it.
        assertTrue(answer!!.second, answer!!.second!!.startsWith("AdId cannot be retrieved! Error :: "))
    }

    @Test
    fun adIdFetcherAfterLookup_givesIdOrReasonForLimitedTrackingAndZeroId() {
        val answers = mutableListOf<Pair<String?, String?>>()
        // Mockito binds a static mock to the thread that creates it, so fetch() is called directly
        // on the test thread. The mock ends with the use block.
        mockStatic(AdvertisingIdClient::class.java).use {
            for (info in listOf(
                AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false),
                AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", true),
                AdvertisingIdClient.Info("00000000-0000-0000-0000-000000000000", false)
            )) {
                // Each round replaces the stubbed answer, so the three fetches see, in order, a
                // normal id, the same id with limited tracking, and an id of all zeros.
                `when`(AdvertisingIdClient.getAdvertisingIdInfo(any(Context::class.java))).thenReturn(info)
                AdIdFetcher(context) { adId, error -> answers += adId to error }.fetch()
            }
        }
        // Only the first round yields an id. Limited tracking gives its reason even though the id
        // itself is normal, and the all-zero id gets the permission reason instead of the id.
        assertEquals(
            listOf(
                "38400000-8cf0-11bd-b23e-10b96e40000d" to null,
                null to "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled.",
                null to "AdId cannot be retrieved! Reason :: Check if 'com.google.android.gms.permission.AD_ID' permission exists!"
            ),
            answers
        )
    }

    /**
     * The client reports ready and returns ReferrerDetails read from this Bundle. The
     * install-begin time and version are fixed, and only the referrer and click time vary between
     * tests.
     */
    private fun referrerClient(referrer: String, clickTime: Long): InstallReferrerClient {
        val client = mock(InstallReferrerClient::class.java)
        `when`(client.isReady).thenReturn(true)
        `when`(client.installReferrer).thenReturn(ReferrerDetails(Bundle().apply {
            putString("install_referrer", referrer)
            putLong("referrer_click_timestamp_seconds", clickTime)
            putLong("install_begin_timestamp_seconds", 1700000100L)
            putString("install_version", "1.2")
        }))
        return client
    }

    private fun handle(client: InstallReferrerClient, savedReferrer: String?, savedClickTime: String?): List<Any?> {
        val answers = mutableListOf<Any?>()
        // The callback stores the map when there is one and otherwise the error, so one list shows
        // either kind. The list is read right after the OK setup call, so the answer is expected
        // synchronously.
        InstallReferrerHandler(client, { params, error -> answers += params ?: error }, savedReferrer, savedClickTime)
            .onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        return answers
    }

    @Test
    fun installReferrerHandlerAfterSetupOnFetcherThread_reportsCampaignParams() {
        val client = referrerClient("nm_fid=7&nm_campid=9&utm_source=mail", 1700000000L)
        // single() also proves the callback ran exactly once.
        val params = handle(client, null, null).single() as Map<*, *>
        assertEquals("7", params["nm_fid"])
        assertEquals("9", params["nm_campid"])
        // Timestamps come back as decimal strings of the seconds given. instantExperienceLaunched
        // is "false" because the Bundle has no entry for it.
        assertEquals("1700000100", params["installTime"])
        assertEquals("1.2", params["installVersion"])
        assertEquals("false", params["instantExperienceLaunched"])
        assertEquals("1700000000", params["clickTime"])
        // The raw referrer is reported unchanged alongside the keys parsed out of it.
        assertEquals("nm_fid=7&nm_campid=9&utm_source=mail", params["referrerLink"])
        // The connection is ended after a successful read.
        verify(client).endConnection()
    }

    @Test
    fun installReferrerHandlerSkipsSavedOrForeignReferrer() {
        val saved = referrerClient("nm_fid=7&nm_campid=9", 1700000000L)
        // The saved referrer has surrounding spaces, yet it matches after trimming. With the same
        // click time, the handler reports the skip text instead of parameters.
        assertEquals(listOf("No change on InstallReferrer, skipping!!"), handle(saved, " nm_fid=7&nm_campid=9 ", "1700000000"))
        val foreign = referrerClient("utm_source=mail", 1700000000L)
        // A referrer without nm_fid and nm_campid is reported as an error, and the connection is
        // still ended.
        assertEquals(listOf("InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found"), handle(foreign, null, null))
        verify(foreign).endConnection()
    }

    @Test
    fun referrerParsingDecodesAndSplits() {
        // Empty and null input give null rather than an empty map.
        assertNull(ReferrerUtils.parseReferrerParams(""))
        assertNull(ReferrerUtils.parseReferrerParams(null))
        // A lone "%" is not a valid percent escape, so decoding fails and the whole result is null
        // rather than a partial map.
        assertNull(ReferrerUtils.parseReferrerParams("nm_fid=1&nm_campid=2&q=50%"))
        // The input is decoded before it is split, so "%3D" and "%26" act as "=" and "&". A key
        // without "=" maps to null.
        assertEquals(
            hashMapOf("nm_fid" to "1", "nm_campid" to "2", "x" to null),
            ReferrerUtils.parseReferrerParams("nm_fid%3D1%26nm_campid=2&x")
        )
    }

    @Test
    fun duplicateReferrerDetection() {
        // Per these asserts, a null first argument or an empty second one counts as a duplicate.
        // Otherwise both pairs must agree after trimming, and a null or empty member of the last
        // pair gives no match here.
        assertTrue(ReferrerUtils.isDuplicateReferrer(null, "1", "a", "1"))
        assertTrue(ReferrerUtils.isDuplicateReferrer("a", "", "a", "1"))
        assertFalse(ReferrerUtils.isDuplicateReferrer("a", "1", null, null))
        assertTrue(ReferrerUtils.isDuplicateReferrer(" a ", "1", "a", "1"))
        assertFalse(ReferrerUtils.isDuplicateReferrer("a", "2", "a", "1"))
        assertFalse(ReferrerUtils.isDuplicateReferrer("a", "1", "b", "1"))
        assertFalse(ReferrerUtils.isDuplicateReferrer("a", "1", "a", ""))
    }
}
