/*
 * Opens a package from the store home's fourth tab. On the package page it checks the item summary
 * line, the eBook, the test and video on its third tab, and the HTML description.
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A store package's page, opened from the store's Packages tab. */
@RunWith(RobolectricTestRunner.class)
public class StorePackageDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void thePackagePageListsItsBooksTestsAndVideosAndItsDescription() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        StoreTestSupport.tapNear(home, "Prelims Combo", R.id.img_store_item);
        Activity pack = TestSupport.launch(TestSupport.nextStartedActivity());

        // This text must match exactly, including the space before the first comma and no space
        // after the second.
        StoreTestSupport.waitForText(pack, "1 eBook(s) ,1 Assessment(s),1 Video(s)");
        StoreTestSupport.waitForText(pack, "Indian Polity");
        TabLayout tabs = (TabLayout) pack.findViewById(R.id.tabs);
        // This is the package page's own TabLayout, not the home screen's. Its fourth tab, at
        // index 3, is the description.
        assertEquals("Description", tabs.getTabAt(3).getText().toString());
        // Index 2 selects the tab whose list holds the test and the video checked next.
        tabs.getTabAt(2).select();
        StoreTestSupport.waitForText(pack, "Prelims Mock Test 1");
        StoreTestSupport.waitForText(pack, "Constitution Lecture");
        WebView description = (WebView) pack.findViewById(R.id.bookstore_book_description_textview);
        // As elsewhere, the null test comes first, so waitUntil can retry until the WebView has
        // been given its description.
        TestSupport.waitUntil(() -> shadowOf(description).getLastLoadDataWithBaseURL() != null
                && shadowOf(description).getLastLoadDataWithBaseURL().data.contains("together"));
    }
}
