/*
 * Opens a connection to the Play install referrer service, giving InstallReferrerHandler the
 * client, the result and the previously saved referrer and click time. If starting the connection
 * throws, the failure is reported to the result and the connection is ended.
 */
package com.obsalio.nmfcm

import android.content.Context

import com.android.installreferrer.api.InstallReferrerClient
import com.obsalio.InstallReferrerResult

internal class InstallReferrerFetcher(
    val context: Context,
    private val savedReferrer: String?,
    private val savedClickTime: String?,
    private val result: InstallReferrerResult
) {

    fun fetch() {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        try {
            referrerClient.startConnection(
                InstallReferrerHandler(referrerClient, result, savedReferrer, savedClickTime)
            )
        } catch (e: Exception) {
            result.onInstallReferrerReceived(
                null,
                "Failure on InstallReferrer occurred. Reason :: " +
                    "${e.localizedMessage}"
            )
            referrerClient?.endConnection()
        }
    }
}
