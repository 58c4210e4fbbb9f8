/*
 * Posts eleven notes tagged polity through the API, then opens the Discussions section. It follows
 * the hashtag link in the first post and checks that the hashtag feed opens titled with the tag.
 * The feed must then grow from a page of 12 posts to 13 when scrolled to its end.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** A hashtag in a post opens the posts that carry it. */
@RunWith(RobolectricTestRunner.class)
public class TrendingFeedsActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
        TestSupport.logInAsStudent();
    }

    @Test
    public void aHashtagListsItsPostsPageByPage() throws Exception {
        for (int i = 1; i <= 11; i++) { // earlier posts in Prelims 2026, so the tag has 13
            Map<String, String> post = new HashMap<>();
            post.put("postHtml", "<p>Note " + i + " #polity</p>");
            // Each note is tagged into the same circle id and carries the polity hashtag, so all
            // of them belong to the feed opened below.
            post.put("activityData", "{\"activity-type\":\"discussion\",\"tagged-circles\":[\"5c3a1f0e2b7d4e0011a1c001\"],\"hash-tags\":[\"polity\"]}");
            // Each post must return status 200. Otherwise the counts checked later would not add
            // up to 13.
            assertEquals(200, ApiClient.doPostRequest("activities", post).getStatusCode());
        }
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        final RecyclerView all = NewsTestSupport.list(home, 0);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 13); // a page of 12 and the header
        // Row 0 is the header, so row 1 is the first post.
        TextView text = (TextView) NewsTestSupport.row(all, 1).findViewById(R.id.txt_question);
        URLSpan[] links = text.getUrls();
        // The span's URL carries the tag as its path segment, under a scheme of the app's own.
        assertEquals("sphashtag://com.galridex.reader.activity/polity/", links[0].getURL());
        links[0].onClick(text);

        Intent view = TestSupport.nextStartedActivity();
        // The hashtag intent is resolved through the package manager, and the matching activity's
        // component is set on it before it is launched.
        view.setComponent(home.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        TrendingFeedsActivity feed = (TrendingFeedsActivity) TestSupport.launch(view);
        assertEquals("#polity", feed.getSupportActionBar().getTitle());
        final RecyclerView posts = (RecyclerView) feed.findViewById(R.id.discussion_vertical_list);
        // The hashtag feed's list has no header, so its first page alone gives 12. Scrolling to
        // index 11, the last row, brings in the 13th post.
        TestSupport.waitUntil(() -> posts.getAdapter().getItemCount() == 12);
        posts.scrollToPosition(11);
        TestSupport.waitUntil(() -> posts.getAdapter().getItemCount() == 13);
    }
}
