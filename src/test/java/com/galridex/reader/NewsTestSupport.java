package com.galridex.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.NewsFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the news and discussion tests share beside TestSupport. */
public final class NewsTestSupport {

    private NewsTestSupport() {
    }

    /** TestSupport.freshStart, and the news database of an earlier test's application forgotten. */
    public static void freshStart() throws Exception {
        TestSupport.freshStart();
        Field db = GalridexNewsDbHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        NewsFragment.refreshfavList = false;
        DiscussionFragment.mRefreshFeed = false;
        DiscussionFragment.mRefreshMyFeed = false;
        TrendingFeedFragment.sRefreshFlag = false; // left set, a new trending tab loads twice at once
        TrendingFeedsAdapter.isLoading = false;
    }

    /** Starts the app and opens a section of the home screen's drawer. */
    public static HomeScreenActivity openSection(String title) throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        TestSupport.openSection(home, title);
        return home;
    }

    /** The list on the page at this position of the open section's tabbed pager. */
    public static RecyclerView list(HomeScreenActivity home, int position) {
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View pager = section.getView().findViewById(R.id.organizationLibraryViewPager);
        pager = pager != null ? pager : section.getView().findViewById(R.id.store_home_viewpager);
        View page = section.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
        View list = page.findViewById(R.id.rss_item_list);
        return (RecyclerView) (list != null ? list : page.findViewById(R.id.discussion_vertical_list));
    }

    /** Taps the article at this position of a news tab once the tab has loaded, and opens it. */
    public static NewsDetailActivity openArticle(HomeScreenActivity home, int tab, int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = list(home, tab);
        TestSupport.waitUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        return (NewsDetailActivity) TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** Saves the first article of a news tab with its row's Save button. */
    public static void saveFirstArticle(HomeScreenActivity home, int tab) throws Exception {
        final RecyclerView list = list(home, tab);
        TestSupport.waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.news_add_to_fav).performClick();
        TestSupport.waitUntil(() -> "Article saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Turns the device's network off or back on. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps "start a discussion" in the All feed once the user's circles have loaded. */
    public static StartDiscussionActivity startDiscussion(HomeScreenActivity home) throws Exception {
        final RecyclerView all = list(home, 0);
        TestSupport.waitUntil(() -> all.getChildCount() > 0
                && ((RecyclerView) all.getChildAt(0).findViewById(R.id.discussion_groups_recycler_view)).getAdapter().getItemCount() > 1);
        all.getChildAt(0).findViewById(R.id.post_question_container).performClick();
        return (StartDiscussionActivity) launchOver(home, TestSupport.nextStartedActivity());
    }

    /** Starts a screen over another, which pauses as the system would pause it. */
    public static Activity launchOver(Activity below, Intent intent) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(below);
        return TestSupport.launch(intent);
    }

    /** The screen below comes back once the one over it has finished. */
    public static void resume(Activity below) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first item of the popup menu that the screen has just shown. */
    public static void tapPopupMenuItem() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);
    }

    /** The row at this position of a list, scrolled into view. */
    public static View row(final RecyclerView list, final int position) throws Exception {
        list.scrollToPosition(position);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
