/*
 * Checks the Offers section's banners as a user would use them. The store is opened and the
 * section is switched to, and the test waits for a banner fragment. One banner's image is clicked,
 * and the started activity is followed to a list where a free book is priced. The pager is then
 * moved to another page, and a second banner's click must start the web view screen with a URL
 * extra. Banners are found by scanning the fragments held by the section's child fragment manager
 * for a word in their IMAGE_URL argument.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The Offers section: its banners lead to the offer's store list or to its web page. */
@RunWith(RobolectricTestRunner.class)
public class StoreOffersImageAdapterTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the test begins from the state freshStart sets up rather than
        // one left by an earlier test.
        TestSupport.freshStart();
    }

    @Test
    public void theBannersOpenTheOfferedListAndTheOfferPage() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        TestSupport.openSection(home, "Offers");
        // Banner fragments exist only once the pager has built them, so the click waits until
        // banner returns a fragment.
        TestSupport.waitUntil(() -> banner(home, "all-ebooks") != null);

        banner(home, "all-ebooks").getView().findViewById(R.id.offer_image).performClick();
        Activity list = TestSupport.launch(TestSupport.nextStartedActivity());
        StoreTestSupport.waitForText(list, "Current Affairs Digest");
        assertEquals("Free", ((TextView) list.findViewById(R.id.price_store_item)).getText().toString());

        ((ViewPager) banner(home, "all-ebooks").getView().getParent()).setCurrentItem(2);
        // After the pager is moved to page 2, that page's fragment and view may not be built yet,
        // so the test waits for banner to find it before clicking.
        TestSupport.waitUntil(() -> banner(home, "scholarship") != null);
        banner(home, "scholarship").getView().findViewById(R.id.offer_image).performClick();
        Intent page = TestSupport.nextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/dhyeyaias/scholarship.html", page.getStringExtra("URL"));
    }

    /** The banner whose image link holds the word, among those the Offers pager has made. */
    private static Fragment banner(HomeScreenActivity home, String word) {
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment banner : section.getChildFragmentManager().getFragments()) {
            // A fragment counts only when it also has a view, so callers can call getView on the
            // result without a null check; every fragment scanned must carry an IMAGE_URL
            // argument.
            if (banner.getArguments().getString("IMAGE_URL").contains(word) && banner.getView() != null) {
                return banner;
            }
        }
        // Null means no matching banner has been made yet, which the waitUntil conditions above
        // rely on.
        return null;
    }
}
