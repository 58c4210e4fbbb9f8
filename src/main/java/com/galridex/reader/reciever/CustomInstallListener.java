/*
 * Fans a single install-referrer broadcast out to the Localytics, Branch and Google Analytics
 * campaign receivers in that order, calling each one's onReceive directly with the same context
 * and intent.
 */
package com.galridex.reader.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.localytics.android.ReferralReceiver;
import com.galridex.reader.utility.Utility;

import io.branch.referral.InstallListener;

public class CustomInstallListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Localytics gets the referral only when it is enabled; the other two receivers always
        // run.
        if (Utility.isLocalyticsEnabled(context)) {
            ReferralReceiver localyticsReferralReceiver = new ReferralReceiver();
            localyticsReferralReceiver.onReceive(context, intent);
        }

        InstallListener listener = new InstallListener();
        listener.onReceive(context, intent);



        CampaignTrackingReceiver googleReciver = new CampaignTrackingReceiver();
        googleReciver.onReceive(context, intent);

    }
}
