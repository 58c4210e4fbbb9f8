/*
 * Stand-in for the Batch push and engagement SDK (com.batch.android), which no registry serves.
 * Batch is a hosted service and is not rebuilt: the lifecycle calls are accepted and do nothing.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {

    private Batch() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }
}
