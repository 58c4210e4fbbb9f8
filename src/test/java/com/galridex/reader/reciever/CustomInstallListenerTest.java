/*
 * Sends the install-referrer broadcast to the app's own package and idles the main looper so the
 * receiver runs. It then checks that Branch's InstallListener took link_click_id 4711 from the
 * referrer, and that a started CampaignTrackingService received the whole referrer string
 * unchanged.
 */
package com.galridex.reader.reciever;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.branch.referral.InstallListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The install referrer reaches Branch and Google's campaign tracking. */
@RunWith(RobolectricTestRunner.class)
public class CustomInstallListenerTest {

    @Test
    public void theReferrerIsHandedOnToBranchAndCampaignTracking() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "link_click_id=4711&utm_source=test"));
        // The broadcast is delivered on the main looper, so it must be idled before any assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4711", InstallListener.getInstallationID());
        Intent campaign = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CampaignTrackingService.class.getName(), campaign.getComponent().getClassName());
        assertEquals("link_click_id=4711&utm_source=test", campaign.getStringExtra("referrer"));
    }
}
