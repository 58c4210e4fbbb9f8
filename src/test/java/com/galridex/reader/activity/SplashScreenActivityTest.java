/*
 * Starts the app from the splash screen under different backend and session states, and checks the
 * first screen it starts. On a first start, the organisation fetched from ReaderBackend decides
 * between the store and login, and a failed fetch leads to the no-connection screen. A saved login
 * goes home when online, sends an offline start to the library, and is dropped with a message when
 * the session's password no longer matches.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: where the splash screen leads on first start and on reopening. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void firstStartStoresTheOrganisationAndOpensTheStore() throws Exception {
        // startApp returns the intent the splash screen started next, which is how every test here
        // reads the outcome.
        Intent next = TestSupport.startApp();

        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Store", next.getStringExtra("GO_TO_TAB"));
        // The organisation from the first start is saved in the session, marked as a publisher
        // store.
        assertTrue(SessionUtility.getInstance(RuntimeEnvironment.getApplication()).isPublisherStore());
    }

    @Test
    public void firstStartOfACoachingOrganisationOpensTheLoginScreen() throws Exception {
        // Changing the organisation's type in the backend before the start makes the first screen
        // login instead of the store.
        ReaderBackend.setOrgType("coaching");

        assertEquals(LoginScreenActivity.class.getName(), TestSupport.startApp().getComponent().getClassName());
    }

    @Test
    public void anOrganisationThatCannotBeFetchedOpensTheNoConnectionScreen() throws Exception {
        // With the organisation's domain changed in the backend, the app's lookup fails on start.
        ReaderBackend.setOrgField("domainName", "\"some-other-org\"");

        assertEquals(NoConnectionActivity.class.getName(), TestSupport.startApp().getComponent().getClassName());
    }

    @Test
    public void reopeningWhileLoggedInChecksTheLoginAndGoesHome() throws Exception {
        TestSupport.logInAsStudent();

        Intent next = TestSupport.startApp();

        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Store", next.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void reopeningOfflineWhileLoggedInOpensTheLibrary() throws Exception {
        TestSupport.logInAsStudent();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how Robolectric's connectivity shadow reports being offline, so the
        // login cannot be checked and the library opens instead of the store.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Intent next = TestSupport.startApp();

        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("My eBooks", next.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void reopeningAfterThePasswordChangedLogsOut() throws Exception {
        TestSupport.logInAsStudent();
        // The session's password no longer matches the server's, so the check on start fails and
        // the user is sent to login with a message.
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).changePaswword("not-any-more");

        Intent next = TestSupport.startApp();

        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("ERROR_MESSAGE").contains("changed your password"));
    }
}
