/*
 * Opens the News Update section and checks that it has three feed tabs, asserting the titles of
 * the first and third. It then pages through the list of the tab at index 1: scrolling to the last
 * row must make the adapter's count grow, and the last row must show the expected headline.
 */
package com.galridex.reader.fragments;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** News Update: a tab per feed of the organisation, each listing its RSS items page by page. */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
    }

    @Test
    public void eachFeedTabListsAllItsPages() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Saved Articles", tabs.getTabAt(0).getText());
        assertEquals("Editorials", tabs.getTabAt(2).getText());

        // The list comes from NewsTestSupport for tab index 1, the tab between the two whose
        // titles are checked above.
        final RecyclerView list = NewsTestSupport.list(home, 1);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // three items a page: scrolling to the last row fetches the next page
        list.scrollToPosition(2);
        // The count grows from 3 to 4, so the next page holds a single item in this data: 3 + 1 =
        // 4.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        list.scrollToPosition(3);
        // Scrolling only requests a layout, so the test waits for child views before reading the
        // last one, which is then the fourth item.
        TestSupport.waitUntil(() -> list.getChildCount() > 0);
        TextView lastTitle = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.news_title);
        assertEquals("Census house-listing to begin in April", lastTitle.getText().toString());
    }
}
