/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio.callbacks;

public interface NMProviderRegistrationCallback {
    void onSuccess();

    void onSuccessBySwitch();

    void onFailure(String reason);
}
