/*
 * Covers the store home's third tab of videos in two tests. The first checks the tab's horizontal
 * tag row. The second opens a video page and taps a related video on it, which finishes that page
 * and starts a new one for the other video.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import android.support.design.widget.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A store video's page, opened from the store's Videos tab, and its related videos. */
@RunWith(RobolectricTestRunner.class)
public class StoreVideoDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theVideosTabTagsHoldTheTopLevelCategoryBesideItsSubjects() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();

        // the Videos tab's tag row, above its rows of videos
        View videos = StoreTestSupport.waitForText(home, "Constitution Lecture");
        // Climbs from a video title's view up through its parents until one contains the tag list.
        // This way the tags found belong to this tab's content.
        while (videos.findViewById(R.id.tags_horizontal_list) == null) {
            videos = (View) videos.getParent();
        }
        View tags = videos.findViewById(R.id.tags_horizontal_list);
        // Waits for one tag, then checks the other two directly, taking the first tag's arrival as
        // the sign that the row has loaded.
        TestSupport.waitUntil(() -> StoreTestSupport.findText(tags, "Economy") != null);
        assertNotNull(StoreTestSupport.findText(tags, "Polity"));
        assertNotNull(StoreTestSupport.findText(tags, "Video Lectures"));
    }

    @Test
    public void aRelatedVideoReplacesTheVideoPage() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        StoreTestSupport.tapNear(home, "Constitution Lecture", R.id.img_store_item);
        Activity video = TestSupport.launch(TestSupport.nextStartedActivity());
        StoreTestSupport.waitForText(video, "An hour on the making and the basic structure of the Constitution.");

        StoreTestSupport.tapNear(video, "Budget Explained", R.id.img_store_item);

        Intent next = TestSupport.nextStartedActivity();
        // The new page is told which video to show by its VIDEO_WEB_URL extra.
        assertEquals("budget-explained", next.getStringExtra("VIDEO_WEB_URL"));
        // The old page is finishing as the new one starts, so it is replaced rather than stacked
        // beneath.
        assertTrue(video.isFinishing());
        StoreTestSupport.waitForText(TestSupport.launch(next), "The Union Budget explained in fifteen minutes.");
    }
}
