/*
 * Checks that a store test's detail page, reached from the store home, shows its question count
 * and loads its HTML description into a WebView. The description check polls, so the page may fill
 * its WebView some time after the activity is launched.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** A store test's page, opened from the store's Assessments tab. */
@RunWith(RobolectricTestRunner.class)
public class StoreAssessmentDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theTestPageShowsItsQuestionsAndDescription() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        StoreTestSupport.tapNear(home, "Prelims Mock Test 1", R.id.img_store_item);
        Activity test = TestSupport.launch(TestSupport.nextStartedActivity());

        StoreTestSupport.waitForText(test, "6 questions");
        WebView description = (WebView) test.findViewById(R.id.bookstore_book_description_textview);
        // The null test comes first because getLastLoadDataWithBaseURL has nothing until the
        // WebView has been given data. Without it, reading data would throw rather than let
        // waitUntil try again.
        TestSupport.waitUntil(() -> shadowOf(description).getLastLoadDataWithBaseURL() != null
                && shadowOf(description).getLastLoadDataWithBaseURL().data.contains("timed sections"));
    }
}
