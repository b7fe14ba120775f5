/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The library names this class as the target of its geofence PendingIntent. The core SDK's receiver
 * hands the intent to handleGeofenceTransition with its own geofences and result objects, which
 * this stand-in does not have.
 */
public class ObsalioGeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
