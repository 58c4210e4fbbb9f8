/*
 * Checks the home screen's Discussions section through its three tabbed lists: All, Mine and
 * Trending. Each test resets the news state, logs the student in and opens the section, then takes
 * the RecyclerView for a tab index. It waits for the seeded item counts before reading rows. The
 * tests cover row order and authors, the menu icon shown only on the user's own post, an author
 * picture arriving late, and the All list being rebuilt after its view is dropped while Trending
 * is shown.
 */
package com.galridex.reader.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's Discussions: all posts of the user's circles, the user's own, trending tags. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionFragmentTest {

    @Before
    public void setUp() throws Exception {
        // State is reset before the log-in, so the student's session belongs to the fresh state.
        NewsTestSupport.freshStart();
        TestSupport.logInAsStudent();
    }

    @Test
    public void allMineAndTrendingListTheCirclesPosts() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        final RecyclerView all = NewsTestSupport.list(home, 0);
        final RecyclerView mine = NewsTestSupport.list(home, 1);
        // All must hold 3 items and Mine 2, both waited for in one condition; names are then read
        // from positions 1 and 2 only, while position 0 is not checked by these tests.
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3 && mine.getAdapter().getItemCount() == 2);
        assertEquals("Asha Verma", name(all, 1)); // the newest first: her own post in Mains Writing
        assertEquals("Ravi Kumar", name(all, 2)); // his post in Prelims 2026, which both are in
        assertEquals("Asha Verma", name(mine, 1));

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        final RecyclerView trending = NewsTestSupport.list(home, 2);
        // Trending is checked by laid-out children rather than adapter items; two tag rows are
        // expected, the first with a count of 2.
        TestSupport.waitUntil(() -> trending.getChildCount() == 2);
        assertEquals("#polity", ((TextView) trending.getChildAt(0).findViewById(R.id.trend_label)).getText().toString());
        assertEquals("2", ((TextView) trending.getChildAt(0).findViewById(R.id.trend_count)).getText().toString());
    }

    @Test
    public void onesOwnPostCanBeDeletedButNotAnotherUsers() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        final RecyclerView all = NewsTestSupport.list(home, 0);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3);
        // The post at position 2 has a different author from the user's own at position 1, so its
        // menu icon is GONE.
        assertEquals(View.GONE, NewsTestSupport.row(all, 2).findViewById(R.id.drop_down_icon).getVisibility());

        NewsTestSupport.row(all, 1).findViewById(R.id.drop_down_icon).performClick();
        NewsTestSupport.tapPopupMenuItem(); // "Delete Post"
        // After deletion the count drops from 3 to 2, and the other author's post moves up from
        // position 2 to 1.
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 2);
        assertEquals("Ravi Kumar", name(all, 1));
    }

    @Test
    public void aRowShowsItsAuthorsPicture() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        final RecyclerView all = NewsTestSupport.list(home, 0);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3);
        final ImageView picture = (ImageView) NewsTestSupport.row(all, 2).findViewById(R.id.profile_pic);
        // Ravi Kumar's seeded picture, the one 32 px wide; Volley hands its images over 100 ms late
        TestSupport.waitUntil(() -> {
            // Each poll moves Robolectric's main looper clock on by 100 ms, so an image delivery
            // posted with a delay gets to run; without this the delayed post would not fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A drawable that is a bitmap 32 px wide counts as the seeded picture; any other
            // drawable keeps the wait going.
            return picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 32;
        });
    }

    @Test
    public void theAllFeedIsShownAgainAfterVisitingTrending() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        final RecyclerView all = NewsTestSupport.list(home, 0);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3);

        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        final ViewPager pager = (ViewPager) home.findViewById(R.id.store_home_viewpager);
        tabs.getTabAt(2).select();
        // the frames a device draws finish the pager's scroll; All, two pages away, loses its view
        TestSupport.waitUntil(() -> {
            // No frames are drawn in the test, so computeScroll is called by hand in each poll to
            // step the pager's scroll until the All list, two pages from Trending, is detached.
            pager.computeScroll();
            return !all.isAttachedToWindow();
        });
        tabs.getTabAt(0).select();
        // The list is looked up again because the old RecyclerView was detached; the rebuilt one
        // must show the same 3 items in the same order.
        RecyclerView allAgain = NewsTestSupport.list(home, 0);
        assertEquals(3, allAgain.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", name(allAgain, 2));
    }

    /** The author's name on the row at this position. */
    static String name(RecyclerView list, int position) throws Exception {
        // Reads the author name from the row that NewsTestSupport.row returns for this position.
        return ((TextView) NewsTestSupport.row(list, position).findViewById(R.id.profile_name)).getText().toString();
    }
}
