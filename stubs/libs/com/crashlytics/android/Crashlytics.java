/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android), which no registry
 * serves. Crash reporting is a hosted service and is not rebuilt: nothing is recorded or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
