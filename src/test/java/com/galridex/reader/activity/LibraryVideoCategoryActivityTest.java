/*
 * Robolectric tests of My Videos, opened from the home screen's drawer. The first goes through the
 * categories down to a category's video list and plays an uploaded video. It checks the stream URL
 * and fetches the HLS playlist and its first segment from it. The other tests select the second
 * tab and check that a YouTube video opens embedded in a web view, and that a video from another
 * user's owned package starts the player. Lists load asynchronously, so tap waits until a row with
 * the title is laid out.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ProfileTestSupport;
import com.galridex.reader.TestSupport;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Videos from the home screen: the categories, a category's videos, and playing one. */
@RunWith(RobolectricTestRunner.class)
public class LibraryVideoCategoryActivityTest {

    /**
     * Screen opened by openMyVideos; showTab and the tests read it.
     */
    private Activity mVideos;

    /** My Videos from the drawer of this home screen. */
    private void openMyVideos(HomeScreenActivity home) throws Exception {
        TestSupport.openSection(home, "My Videos");
        mVideos = TestSupport.launch(TestSupport.nextStartedActivity());
    }

    @Test
    public void aCategorysUploadedVideoPlaysItsStream() throws Exception {
        openMyVideos(ProfileTestSupport.homeOfStudent());
        // A category tap starts a new screen, which is launched before the next tap can find its
        // rows.
        tap(mVideos, R.id.store_categories_list, R.id.store_category_item_title, "Video Lectures");
        Activity lectures = TestSupport.launch(TestSupport.nextStartedActivity());
        tap(lectures, R.id.store_categories_list, R.id.store_category_item_title, "Polity");
        Activity polity = TestSupport.launch(TestSupport.nextStartedActivity());
        // Polity has no sub-categories: its videos are listed
        Activity list = TestSupport.launch(TestSupport.nextStartedActivity());
        // Every category screen on the way finishes itself once the next is started.
        assertTrue(mVideos.isFinishing() && lectures.isFinishing() && polity.isFinishing());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.videos_gridview)).getAdapter().getItemCount());
        tap(list, R.id.videos_gridview, R.id.video_item_title, "Constitution Lecture");

        VideoPlayerActivity player = (VideoPlayerActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        String stream = shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getVideoURIString();
        // The stream URL carries an authToken query, so the requests below are authorised by it.
        assertTrue(stream.startsWith("https://store.example/readerapi/videos/5c3a1f0e2b7d4e0011b0e001/index.m3u8?authToken="));
        // the player's part: the playlist and its segment
        String playlist = IOUtils.toString(new URL(stream), StandardCharsets.UTF_8);
        // Group 1 is the first line that starts with seg0.ts and a query, taken as a URL relative
        // to the playlist.
        Matcher segment = Pattern.compile("\n(seg0\\.ts\\?[^\n]+)").matcher(playlist);
        assertTrue(playlist, segment.find());
        assertEquals("Constitution Lecture, 3600 s",
                IOUtils.toString(new URL(new URL(stream), segment.group(1)), StandardCharsets.UTF_8));
    }

    @Test
    public void theYouTubeVideoOnTheHomeTabPlaysEmbedded() throws Exception {
        openMyVideos(ProfileTestSupport.homeOfStudent());
        showTab(1);
        tap(mVideos, R.id.videos_gridview, R.id.video_item_title, "Budget Explained");
        Activity web = TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("https://www.youtube.com/embed/budget-2026?autoplay=1&rel=0",
                shadowOf((WebView) web.findViewById(R.id.secondary_webview)).getLastLoadedUrl());
    }

    @Test
    public void theVideoOfAnOwnedPackageIsListedAndPlays() throws Exception {
        // The reset comes before logging in as a second user, because no setUp runs for this
        // class.
        TestSupport.freshStart();
        TestSupport.startApp();
        openMyVideos(ProfileTestSupport.homeOf("second@reader.example", "secret2"));
        showTab(1);
        tap(mVideos, R.id.videos_gridview, R.id.video_item_title, "Constitution Lecture");
        assertEquals(VideoPlayerActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    private void showTab(int index) throws Exception {
        final TabLayout tabs = (TabLayout) mVideos.findViewById(R.id.tabs);
        // Tabs arrive asynchronously; the test waits until there are two before selecting one.
        TestSupport.waitUntil(() -> tabs.getTabCount() == 2);
        tabs.getTabAt(index).select();
    }

    /** Taps the row of a list whose title shows this text, once it is there. */
    private static void tap(final Activity screen, final int listId, final int titleId, final String title) throws Exception {
        // One-element array so the lambda can hand the matching row back.
        final View[] row = new View[1];
        TestSupport.waitUntil(() -> {
            RecyclerView list = (RecyclerView) screen.findViewById(listId);
            // Only children currently laid out are searched, and a list that is still null is
            // treated as empty.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // Every row is expected to have a title view with this id; the view is cast to
                // TextView before its text is read.
                if (title.equals(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        row[0].performClick();
    }
}
