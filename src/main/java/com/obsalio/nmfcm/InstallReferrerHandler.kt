/*
 * Handles the Play install referrer connection result by reading the referrer, skipping it when it
 * matches the saved referrer and click time, and otherwise passing the parsed parameters, with
 * install and click details added, to InstallReferrerResult. Each outcome calls
 * onInstallReferrerReceived once, with either a map or a reason string and never both. The
 * connection is ended on every return path.
 */
package com.obsalio.nmfcm

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.obsalio.InstallReferrerResult

class InstallReferrerHandler(
    private val referrerClient: InstallReferrerClient,
    private val result: InstallReferrerResult,
    private val savedReferrer: String?,
    private val savedClickTime: String?
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            // Both an OK setup code and a ready client are needed before installReferrer is read;
            // otherwise the response code becomes the reported reason.
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK && referrerClient.isReady) {
                val response = referrerClient.installReferrer

                // The new click timestamp is compared as a string with the saved one, and an empty
                // new referrer or click time also counts as a duplicate, so it is skipped.
                if (ReferrerUtils.isDuplicateReferrer(
                        response.installReferrer,
                        response.referrerClickTimestampSeconds.toString(),
                        savedReferrer,
                        savedClickTime
                    )
                ) {
                    result.onInstallReferrerReceived(
                        null,
                        "No change on InstallReferrer, skipping!!"
                    )
                    referrerClient.endConnection()
                    return
                }

                val referrerParams = ReferrerUtils.parseReferrerParams(response.installReferrer)
                // Only referrers that carry both nm_fid and nm_campid are forwarded; a null map
                // from a broken or empty referrer takes the same missing-keys path.
                if (referrerParams != null
                    && referrerParams.containsKey("nm_fid") && referrerParams.containsKey(
                        "nm_campid"
                    )
                ) {

                    // The extra fields are written into the parsed map, so a referrer parameter
                    // with the same name, such as clickTime, is overwritten by the Play value.
                    referrerParams["installTime"] = referrerClient.installReferrer.installBeginTimestampSeconds.toString()

                    //Grab install version
                    referrerParams["installVersion"] = response.installVersion

                    // GooglePlay Instant
                    referrerParams["instantExperienceLaunched"] = response.googlePlayInstantParam.toString()

                    //Grab click time
                    referrerParams["clickTime"] = response.referrerClickTimestampSeconds.toString()

                    referrerParams["referrerLink"] = response.installReferrer

                    result.onInstallReferrerReceived(referrerParams, null)
                } else {
                    result.onInstallReferrerReceived(
                        null,
                        "InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found"
                    )
                    referrerClient.endConnection()
                    return
                }

            } else {
                result.onInstallReferrerReceived(null, "InstallReferrer :: setup response $responseCode")
            }
        } catch (e: Exception) {
            result.onInstallReferrerReceived(null, "Failure on InstallReferrer occurred. Reason :: ${e.localizedMessage}")
        }

        // Reached on success, a non-OK response, a client that isn't ready, or a caught exception;
        // the last two report a reason.
        referrerClient.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {

    }
}
