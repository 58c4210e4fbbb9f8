package com.galridex.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.fragments.MyCoursesFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import readerbackend.ReaderBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The course tests' support: an organisation that sells courses, My Courses reached from the
 * drawer, a course opened from its row, and the course screen coming back to the front (resumed)
 * when an item's screen is left, as the system would do.
 */
public final class CourseTestSupport {

    public static final String FOUNDATION = "5c3a1f0e2b7d4e0011b0c001";
    public static final String SECOND_EMAIL = "second@reader.example";
    public static final String SECOND_PASSWORD = "secret2";

    private static ActivityController<CourseTocActivity> sToc;

    private CourseTestSupport() {
    }

    /** Makes the organisation a course store, logs the user in and opens My Courses from the drawer. */
    public static HomeScreenActivity openMyCourses(String email, String password) throws Exception {
        ReaderBackend.setOrgField("storeCourses", "true");
        MyCoursesFragment.mDownloading = false;
        TestSupport.logIn(email, password);
        final HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, sectionIndex(drawer, "My Courses"), 0);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(home.findViewById(R.id.course_items_list), R.id.course_item_title, "Foundation Course") != null;
            }
        });
        return home;
    }

    private static int sectionIndex(ListView drawer, String section) {
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i).equals(section)) {
                return i;
            }
        }
        throw new AssertionError("no section " + section);
    }

    /** The row of a list whose title view (titleId) shows that title, scrolled to, or null. */
    public static View row(View listView, int titleId, String title) {
        RecyclerView list = (RecyclerView) listView;
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int j = 0; j < list.getChildCount(); j++) {
                View row = list.getChildAt(j);
                if (title.equals(((TextView) row.findViewById(titleId)).getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Forgets the screens started so far, taps the view and returns the intent of the screen it starts. */
    public static Intent tap(View view) throws Exception {
        forgetStartedScreens();
        view.performClick();
        return TestSupport.nextStartedActivity();
    }

    public static void forgetStartedScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // started earlier
        }
    }

    /** Opens a course from its row in My Courses and waits for its items. */
    public static CourseTocActivity openCourse(HomeScreenActivity home, String title) throws Exception {
        Intent intent = tap(row(home.findViewById(R.id.course_items_list), R.id.course_item_title, title));
        sToc = Robolectric.buildActivity(CourseTocActivity.class, intent).setup();
        final CourseTocActivity toc = sToc.get();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(toc, "Getting started") != null;
            }
        });
        return toc;
    }

    /** The row of the course item with that title on the Course Home tab, or null. */
    public static View item(CourseTocActivity toc, String title) {
        return row(toc.findViewById(R.id.store_home_vertical_list), R.id.course_toc_title, title);
    }

    /** Taps a course item and starts the screen it opens. */
    public static Activity openItem(CourseTocActivity toc, String title) throws Exception {
        return TestSupport.launch(tap(item(toc, title)));
    }

    /**
     * Leaves an item's screen with Back: the course screen comes to the front again and reloads the
     * course; waits until the item shows as done.
     */
    public static void back(Activity itemScreen, final String title) throws Exception {
        itemScreen.onBackPressed();
        sToc.pause().resume();
        final CourseTocActivity toc = sToc.get();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = item(toc, title);
                return row != null && ((TextView) row.findViewById(R.id.course_toc_title)).getCurrentTextColor()
                        == toc.getResources().getColor(R.color.galridex_green_light);
            }
        });
    }
}
