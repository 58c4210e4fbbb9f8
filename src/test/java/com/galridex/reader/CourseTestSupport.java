package com.galridex.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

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
    private static ActivityController<? extends Activity> sItem;

    private CourseTestSupport() {
    }

    /** Makes the organisation a course store, logs the user in and opens My Courses from the drawer. */
    public static HomeScreenActivity openMyCourses(String email, String password) throws Exception {
        ReaderBackend.setOrgField("storeCourses", "true");
        MyCoursesFragment.mDownloading = false;
        TestSupport.logIn(email, password);
        final HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        TestSupport.openSection(home, "My Courses");
        TestSupport.waitUntil(() -> row(home.findViewById(R.id.course_items_list), R.id.course_item_title, "Foundation Course") != null);
        return home;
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

    /** The download icon of Foundation Course in My Courses. */
    public static View downloadIcon(HomeScreenActivity home) {
        return row(home.findViewById(R.id.course_items_list), R.id.course_item_title, "Foundation Course")
                .findViewById(R.id.download_course_imageview);
    }

    /** Downloads Foundation Course from My Courses: the download runs to its end and is unpacked. */
    public static void download(HomeScreenActivity home) throws Exception {
        CourseDecryptManager.sInstance = null;
        downloadIcon(home).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LibraryTestSupport.fetchAll(home);
        final SessionUtility prefs = SessionUtility.getInstance(home);
        TestSupport.waitUntil(() -> prefs.getDownloadedCoursesIdList().contains(FOUNDATION));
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
        TestSupport.waitUntil(() -> item(toc, "Getting started") != null);
        return toc;
    }

    /** The row of the course item with that title on the Course Home tab, or null. */
    public static View item(CourseTocActivity toc, String title) {
        CourseTocFragment home = courseHome(toc);
        return home == null ? null : row(home.getView().findViewById(R.id.store_home_vertical_list), R.id.course_toc_title, title);
    }

    /** The Course Home tab's fragment shown now, or null. */
    private static CourseTocFragment courseHome(CourseTocActivity toc) {
        for (Fragment f : toc.getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseTocFragment && f.isAdded() && f.getView() != null) {
                return (CourseTocFragment) f;
            }
        }
        return null;
    }

    /** Taps a course item and starts the screen it opens. */
    public static Activity openItem(CourseTocActivity toc, String title) throws Exception {
        Intent intent = tap(item(toc, title));
        sItem = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        return sItem.setup().get();
    }

    /**
     * Leaves the item's screen with Back once the server counts the item done: the course screen
     * comes to the front again and reloads the course.
     */
    public static void back(String title) throws Exception {
        leaveItem();
        final String id = idOf(title);
        TestSupport.waitUntil(() -> serverItem(id).getBoolean("completed"));
        reopenCourse();
    }

    /** The page a web view was given, once it has it; then the page reports that it has finished loading. */
    public static String page(final WebView view) throws Exception {
        TestSupport.waitUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The course screen comes to the front again and reloads the course. */
    public static void reopenCourse() throws Exception {
        final CourseTocActivity toc = sToc.get();
        final CourseTocFragment before = courseHome(toc);
        sToc.pause().resume();
        TestSupport.waitUntil(() -> courseHome(toc) != before && item(toc, "Getting started") != null);
    }

    /** Leaves the course screen with Back, to My Courses below it in the task. */
    public static void leaveCourse() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 2;
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), CourseTocActivity.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        sToc.get().onBackPressed();
    }

    /** Leaves the item's screen with Back: it pauses and closes. */
    public static void leaveItem() {
        sItem.get().onBackPressed();
        sItem.pause().stop().destroy();
    }

    /** The course item's entry in the user's report on the server (courses/{id}/report/get). */
    public static JSONObject serverItem(String id) throws Exception {
        JSONArray items = new JSONObject(ApiClient.doGetRequest("courses/" + FOUNDATION + "/report/get",
                new HashMap<String, String>()).getResponse()).getJSONArray("courseItems");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no item " + id);
    }

    private static String idOf(String title) {
        for (CourseTocEntity item : courseHome(sToc.get()).mTocItems) {
            if (item.getTitle().equals(title)) {
                return item.getId();
            }
        }
        throw new AssertionError("no item " + title);
    }
}
