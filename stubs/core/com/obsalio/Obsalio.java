/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

import com.obsalio.callbacks.NMProviderRegistrationCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps what the library hands in, where a caller can read it. */
public final class Obsalio {

    public static volatile NMProviderComponent component;
    public static final List<Object> pushMessages = new CopyOnWriteArrayList<>();
    public static final List<String> tokens = new CopyOnWriteArrayList<>();
    public static final List<ObsalioLogEvent> events = new CopyOnWriteArrayList<>();

    private Obsalio() {
    }

    public static void registerProviderComponent(NMProviderComponent providerComponent,
                                                 NMProviderRegistrationCallback callback) {
        component = providerComponent;
        callback.onSuccess();
    }

    public static void onObsalioPushMessageReceived(Object remoteMessage) {
        pushMessages.add(remoteMessage);
    }

    public static void onObsalioNewToken(String token) {
        tokens.add(token);
    }

    public static void sendEvent(ObsalioLogEvent event) {
        events.add(event);
    }
}
