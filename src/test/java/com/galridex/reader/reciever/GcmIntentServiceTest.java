/*
 * Starts the app with push notifications set up and a student logged in, then checks the device's
 * registration and what a push does. tapPushFor delivers a push with a URL-encoded title and
 * message, checks that the notification shows them decoded, then fires its content intent and
 * follows the splash screen to the home screen. The title of that home screen shows which tab was
 * opened: the one the push names, or Store when the name is not a known tab.
 */
package com.galridex.reader.reciever;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.galridex.reader.ProfileTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Pushes: the device's registration, the notification a push shows and the tab it opens. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        ProfileTestSupport.firstStartWithPush();
        TestSupport.logInAsStudent();
    }

    /** Delivers a push naming a tab, taps its notification and returns the home screen it leads to. */
    private HomeScreenActivity tapPushFor(String goToScreen) throws Exception {
        Bundle data = new Bundle();
        // The push carries %20 for spaces. The assertions below expect the notification to show
        // the decoded text.
        data.putString("title", "New%20issue");
        data.putString("message", "The%20May%20current%20affairs%20are%20out");
        data.putString("goToScreen", goToScreen);
        Notification notification = ProfileTestSupport.deliverPush(data);
        assertEquals("New issue", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The May current affairs are out", notification.extras.getString(Notification.EXTRA_TEXT));

        // The notification opens the splash screen rather than the home screen. Launching the
        // splash screen starts the home screen, which is launched next.
        notification.contentIntent.send();
        Intent splash = TestSupport.nextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        TestSupport.launch(splash);
        return (HomeScreenActivity) TestSupport.launch(TestSupport.nextStartedActivity());
    }

    @Test
    public void theDeviceIsRegisteredForTheStudent() throws Exception {
        Map<String, String> nothing = new HashMap<String, String>();
        // Posting an empty update to the device's notification record is used here only to read
        // that record back.
        nothing.put("updatedData", "{}");
        String id = SessionUtility.getInstance(RuntimeEnvironment.getApplication()).getPushNotificationId();
        JSONObject registration = new JSONObject(ApiClient.doPostRequest("notification/" + id + "/edit", nothing).getResponse());

        // The stored id must be the registration id that the splash screen kept in
        // SplashScreenActivity.regid.
        assertEquals(SplashScreenActivity.regid, registration.getString("androidNotificationId"));
        assertEquals("5c3a1f0e2b7d4e0011a1f001", registration.getString("userId"));
    }

    @Test
    public void tappingAPushOpensTheTabItNames() throws Exception {
        assertEquals("News Update", tapPushFor("News Update").getTitle());
    }

    @Test
    public void aPushNamingAnUnknownTabOpensTheStore() throws Exception {
        // "Discussions" is not a tab the push can open, so the home screen falls back to Store.
        assertEquals("Store", tapPushFor("Discussions").getTitle());
    }
}
