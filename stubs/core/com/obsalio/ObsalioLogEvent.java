/*
 * Stand-in for the core SDK (package com.obsalio), the program that loads this library; no registry
 * serves it. Only the members that the library calls.
 */
package com.obsalio;

public class ObsalioLogEvent {
    public final String name;
    public final String message;

    public ObsalioLogEvent(String name, String message) {
        this.name = name;
        this.message = message;
    }
}
