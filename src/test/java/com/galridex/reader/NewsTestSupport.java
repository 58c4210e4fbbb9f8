package com.galridex.reader;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.fragments.NewsFragment;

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
    }

    /** Starts the app and opens a section of the home screen's drawer. */
    public static HomeScreenActivity openSection(String title) throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return home;
            }
        }
        throw new AssertionError("no section " + title);
    }

    /** The list of the news tab with this label. */
    public static RecyclerView newsList(HomeScreenActivity home, String label) {
        Fragment news = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : news.getChildFragmentManager().getFragments()) {
            if (((NewsFeedMetaEntity) page.getArguments().getSerializable("META_ENTITY")).getLabel().equals(label)) {
                return (RecyclerView) page.getView().findViewById(R.id.rss_item_list);
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** Taps the article at this position of a news tab once the tab has loaded, and opens it. */
    public static NewsDetailActivity openArticle(HomeScreenActivity home, String tab, int position) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final RecyclerView list = newsList(home, tab);
        TestSupport.waitUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        return (NewsDetailActivity) TestSupport.launch(TestSupport.nextStartedActivity());
    }
}
