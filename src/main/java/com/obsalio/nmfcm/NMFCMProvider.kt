/*
 * Registers the FCM-backed component and its callback with Obsalio only when Google Play services
 * report SUCCESS on the device; otherwise it logs at info level and registers nothing.
 */
package com.obsalio.nmfcm

import android.content.Context
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.obsalio.NMProvider
import com.obsalio.Obsalio

internal class NMFCMProvider : NMProvider {

    /**
     * Check if GooglePlayService is available on device.
     */
    private fun isGmsAvailable(context: Context?): Boolean {
        // A null context gives false, as does any status other than SUCCESS, such as services
        // missing, disabled or needing an update.
        context?.let {
            val googleAPIAvailability = GoogleApiAvailability.getInstance()
            val connectionResult = googleAPIAvailability.isGooglePlayServicesAvailable(it)
            return connectionResult == ConnectionResult.SUCCESS
        }
        return false
    }

    /**
     * Registers the provider component and callback implementation with Obsalio
     * when Google Play Services are available.
     */
    override fun register(context: Context) {

        if (isGmsAvailable(context)) {
            // Each call builds a new component bound to the given context.
            Obsalio.registerProviderComponent(
                ObsalioFcmComponent(context),
                FcmProviderCallback())
        } else {
            Log.i(
                "OBSALIO",
                "Obsalio FCM Component was NOT initialized. Reason :: " +
                "GooglePlayServices are not available on device."
            )
        }
    }

}
