/*
 * Stand-in for the Localytics install-referrer receiver (com.localytics.android), which no registry
 * serves. Analytics is not rebuilt here: the referrer is accepted and sent nowhere.
 */
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
