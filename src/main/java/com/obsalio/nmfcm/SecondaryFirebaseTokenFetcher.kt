/*
 * Reports a new push token, then looks up an optional second Firebase app named by the string
 * resource secondaryFirebaseAppName. If that app is found, it asks the app's FirebaseMessaging for
 * a token, which is reported the same way once the task completes.
 */
package com.obsalio.nmfcm

import android.text.TextUtils
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.obsalio.Obsalio

class SecondaryFirebaseTokenFetcher(private val token: String, private val service: NMFirebaseService){

    fun fetchSecondaryToken() {
        Obsalio.onObsalioNewToken(token)

        val appContext = service.applicationContext
        var secondaryFirebase: FirebaseApp? = null
        val resId: Int = appContext.resources.getIdentifier("secondaryFirebaseAppName", "string", appContext.packageName)
        // getIdentifier returns 0 when the resource is absent, so apps without it skip the
        // secondary lookup.
        if (resId != 0) {
            val secondaryFcmName: String = appContext.resources.getString(resId)
            if(!TextUtils.isEmpty(secondaryFcmName))
                secondaryFirebase = FirebaseApp.getInstance(secondaryFcmName)
        }

        val secondaryMessaging = secondaryFirebase?.get(FirebaseMessaging::class.java) ?: return

        secondaryMessaging.token.addOnCompleteListener(::onSecondaryTokenComplete)
    }

    companion object {
        fun onSecondaryTokenComplete(task: Task<String>) {
             // Failures are only logged, so only the primary token is reported.
             if (task.isSuccessful)
                 Obsalio.onObsalioNewToken(task.result)
             else
                 Log.e("NMFirebaseService", "Token fetch error for secondary firebase app.", task.exception)
        }
    }
}
