/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

import java.util.Map;

public interface InstallReferrerResult {
    void onInstallReferrerReceived(Map<String, String> referrerParams, String error);
}
