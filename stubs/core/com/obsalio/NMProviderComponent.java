/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public interface NMProviderComponent {
    void getDeviceToken(String senderId, TokenResult result);

    int getMainServiceVersionNr();

    void getAdId(Context context, AdIdResult result);

    boolean isObsalioRemoteMsg(Object remoteMessage);

    void getBundleFromRemoteMsg(Object remoteMessage, RemoteMessageResult result);

    String getProvider();

    void trackInstallReferrer(Context context, String savedReferrer, String savedClickTime, InstallReferrerResult result);

    String getMarketUrl();

    void performLocationOperations(List<Object> configGeofenceList, ObsalioLogger logger,
                                   LocationOperationResult locationOperationResult);

    void setActiveGeofenceLimit(int limit, ObsalioLogger logger, LocationOperationResult locationOperationResult);

    void handleGeofenceTransition(Intent intent, List<Object> geofences, ObsalioLogger logger,
                                  LocationOperationResult locationOperationResult);

    void retrieveLastLocationAndSave(LocationOperationResult locationOperationResult);

    void requestInAppReview(Activity activity, ObsalioLogger logger);

    void kill();
}
