/*
 * Checks saving news articles for offline reading in the News Update section. Tab 0 is the saved
 * list, tab 1 a feed whose first article is saved through NewsTestSupport.saveFirstArticle, and
 * tab 2 a list of editorials. The tests check that a saved article is listed until it is removed,
 * and that one whose page cannot be fetched is not saved. They also check that a saved article
 * still opens offline in the detail web view.
 */
package com.galridex.reader.fragments;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.NewsDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving articles for offline reading: the Saved Articles tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedFragmentTest {

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
    }

    @Test
    public void aSavedArticleIsListedUntilItIsRemoved() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // The article is saved from tab 1, then tab 0 is selected to show the saved list.
        tabs.getTabAt(1).select();
        NewsTestSupport.saveFirstArticle(home, 1);
        tabs.getTabAt(0).select();

        final RecyclerView saved = NewsTestSupport.list(home, 0);
        TestSupport.waitUntil(() -> saved.getChildCount() == 1);
        TextView title = (TextView) saved.getChildAt(0).findViewById(R.id.news_title);
        assertEquals("Monsoon session of Parliament opens", title.getText().toString());
        saved.getChildAt(0).findViewById(R.id.news_add_to_fav).performClick(); // "Delete"
        // The adapter count is checked, which reaches 0 once no saved article is left in the data.
        TestSupport.waitUntil(() -> saved.getAdapter().getItemCount() == 0);
    }

    @Test
    public void anArticleWhosePageCouldNotBeFetchedIsNotListedAsSaved() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        // the podcast has no page to fetch
        final RecyclerView editorials = NewsTestSupport.list(home, 2);
        // At least two rows are needed, since the item at index 1 is the one clicked.
        TestSupport.waitUntil(() -> editorials.getChildCount() > 1);
        editorials.getChildAt(1).findViewById(R.id.news_add_to_fav).performClick();
        // The app's generic error toast is what shows that the save failed.
        TestSupport.waitUntil(() -> home.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        tabs.getTabAt(1).select();
        NewsTestSupport.saveFirstArticle(home, 1);
        tabs.getTabAt(0).select();

        final RecyclerView saved = NewsTestSupport.list(home, 0);
        // Waits for any saved item, then asserts exactly one, so the failed save added no entry.
        TestSupport.waitUntil(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() > 0);
        assertEquals(1, saved.getAdapter().getItemCount());
    }

    @Test
    public void aSavedArticleOpensWithNoConnection() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        NewsTestSupport.saveFirstArticle(home, 1);
        NewsTestSupport.setOnline(false);
        // Opening the section again while offline rebuilds its tabs, leaving only the saved list.
        TestSupport.openSection(home, "News Update");

        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        // Opens the article at tab 0, position 0, which is the one saved above.
        NewsDetailActivity detail = NewsTestSupport.openArticle(home, 0, 0);
        final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.news_detail_webview));
        // The page comes from saved HTML passed to loadDataWithBaseURL rather than fetched, so its
        // text can be checked in the recorded data.
        TestSupport.waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Both Houses of Parliament met on Monday"));
    }
}
