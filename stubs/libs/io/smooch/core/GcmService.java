/*
 * Stand-in for the chat library's io.smooch.core.GcmService (no registry serves the library),
 * written from its one caller: GcmIntentService passes on the pushes marked
 * smoochNotification=true. There is no chat service here, so such a push shows nothing.
 */
package io.smooch.core;

import android.content.Context;
import android.os.Bundle;

public class GcmService {

    public static void triggerSmoochGcm(Bundle data, Context context) {
    }
}
