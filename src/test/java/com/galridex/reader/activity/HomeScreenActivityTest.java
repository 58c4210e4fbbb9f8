/*
 * Robolectric tests of the home screen. The first checks that a fresh app opens on the Store with
 * four tabs. The second logs out from the last drawer entry and checks that the login screen is
 * started and the session is no longer logged in.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.galridex.learn.reader.R;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The home screen's sections and logging out from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theStoreOpensWithItsTabs() throws Exception {
        // startApp returns the intent the launcher would start, and launching it yields the home
        // screen.
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());

        assertEquals("Store", home.getTitle());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
    }

    @Test
    public void loggingOutReturnsToTheLoginScreen() throws Exception {
        TestSupport.logInAsStudent();
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Log out is taken to be the last drawer entry.
        int logOut = drawer.getCount() - 1;

        // Position and id are both passed the same index.
        drawer.performItemClick(drawer.getChildAt(logOut), logOut, logOut);

        Intent next = TestSupport.nextStartedActivity();
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // The session is read through the home screen's context after logging out.
        assertFalse(SessionUtility.getInstance(home).isLoggedIn());
    }
}
