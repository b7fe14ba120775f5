/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

import android.os.Bundle;

public interface RemoteMessageResult {
    void onRemoteMessageParsed(String senderId, Bundle pushData, String error);
}
