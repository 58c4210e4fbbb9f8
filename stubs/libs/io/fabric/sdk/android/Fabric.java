/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android), which no registry serves.
 * Fabric's kits report to hosted services, which are not rebuilt: the kits are accepted and started
 * nowhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
