/*
 * Keeps flags in a private SharedPreferences file named nmfcm: true writes the key, false removes
 * it, and each edit is saved asynchronously with apply.
 */
package com.obsalio.nmfcm

import android.content.Context
import android.content.SharedPreferences

internal class NmfcmPrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("nmfcm", Context.MODE_PRIVATE)

    /**
    * KEYS - VALUES
    */
    fun setControlGeofenceRequested(value: Boolean) {
        if (value) preferencesPutAny("a1", true)
        else { preferencesRemove("a1") }
    }

    private fun preferencesRemove(key: String) {
        with(prefs.edit()) {
            remove(key)
            apply()
        }
    }

    /**
     * Common Functions
     */
    private fun preferencesPutAny(key: String, value: Any) {
        with(prefs.edit()) {
            // Any value that is not a String is stored as boolean true, whatever it actually is.
            when(value) {
                is String -> putString(key, value)
                else -> putBoolean(key, true)
            }
            apply()
        }
    }

}
