/*
 * Receives Firebase token refreshes and messages and moves the work off the callback: each event
 * launches its own IO coroutine, one fetching a secondary token for the new token, the other
 * handing the message to PushReceiveTask.
 */
package com.obsalio.nmfcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NMFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CoroutineScope(Dispatchers.IO).launch {
            SecondaryFirebaseTokenFetcher(token, this@NMFirebaseService).fetchSecondaryToken()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        CoroutineScope(Dispatchers.IO).launch {
            PushReceiveTask(remoteMessage).process()
        }
    }
}
