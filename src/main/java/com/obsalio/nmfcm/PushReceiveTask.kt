package com.obsalio.nmfcm

import com.google.firebase.messaging.RemoteMessage
import com.obsalio.Obsalio

class PushReceiveTask(private val message: RemoteMessage) {

    /**
     * Hands the whole FCM message to Obsalio on the caller's thread.
     */
    fun process() {
        Obsalio.onObsalioPushMessageReceived(message)
    }
}
