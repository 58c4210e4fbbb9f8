/*
 * Robolectric test of a news row's comment button. It waits for the first section feed to bind a
 * row, taps the row's comment button and launches the NewsDiscussionActivity that was started. It
 * then checks the article title in the action bar and the URL the discussion web view loaded.
 */
package com.galridex.reader.activity;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A news row's comment button opens the article's discussion. */
@RunWith(RobolectricTestRunner.class)
public class NewsDiscussionActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
    }

    @Test
    public void theCommentButtonOpensTheArticleAtItsComments() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        final RecyclerView feed = NewsTestSupport.list(home, 1);
        // Rows are bound only after the feed loads, so the test polls until the list has a child.
        TestSupport.waitUntil(() -> feed.getChildCount() > 0);
        feed.getChildAt(0).findViewById(R.id.news_comment).performClick();
        NewsDiscussionActivity discussion = (NewsDiscussionActivity) TestSupport.launch(TestSupport.nextStartedActivity());

        assertEquals("Monsoon session of Parliament opens", discussion.getSupportActionBar().getTitle());
        // The discussion URL is the article link with the "#comments" fragment added.
        assertEquals("https://news.example/readerapi/rss/current-affairs/monsoon-session-opens#comments",
                shadowOf((WebView) discussion.findViewById(R.id.news_discussion_webview)).getLastLoadedUrl());
    }
}
