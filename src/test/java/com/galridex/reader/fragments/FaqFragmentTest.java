/*
 * Checks that the FAQ section loads the help page as HTML data into its web view. The test waits
 * until Robolectric's shadow records a loadDataWithBaseURL call, then checks the activity title
 * and a heading in the data.
 */
package com.galridex.reader.fragments;

import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ProfileTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help and FAQ: the organisation's help page in a web view. */
@RunWith(RobolectricTestRunner.class)
public class FaqFragmentTest {

    @Test
    public void theOrganisationsHelpPageShows() throws Exception {
        HomeScreenActivity home = ProfileTestSupport.homeOfStudent();
        TestSupport.openSection(home, "FAQ");

        final WebView page = (WebView) home.findViewById(R.id.webview);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The shadow keeps only the last loadDataWithBaseURL call; null means none has
                // happened yet.
                return shadowOf(page).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertEquals("FAQ", home.getTitle());
        // The data checked is the HTML string handed to the web view, not a rendered page.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Help and FAQ</h1>"));
    }
}
