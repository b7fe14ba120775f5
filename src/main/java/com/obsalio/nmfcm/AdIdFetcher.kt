/*
 * Reads the advertising id from Play services and reports it to the AdIdResult, either as the id
 * with a null error or as a null id with a reason: limited ad tracking, an all-zero id, or any
 * thrown exception.
 */
package com.obsalio.nmfcm

import android.content.Context

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obsalio.AdIdResult

internal class AdIdFetcher(val context: Context, val result: AdIdResult) {

    fun fetch() {
        try {
            // This call blocks; getAdId runs the fetcher on Dispatchers.IO.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (!adInfo.isLimitAdTrackingEnabled) {
                if (adInfo.id == "00000000-0000-0000-0000-000000000000"){
                    result.onAdIdReceived(null, "AdId cannot be retrieved! Reason :: Check if 'com.google.android.gms.permission.AD_ID' permission exists!")
                } else {
                    result.onAdIdReceived(adInfo.id, null)
                }
            } else {
                result.onAdIdReceived(null, "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled.")
            }
        } catch (e: Exception) {
            result.onAdIdReceived(null, "AdId cannot be retrieved! Error :: ${e.message}")
        }
    }
}
