/*
 * Checks the My Courses section. The list shows each course with its validity and cover; an
 * expired course shows a toast and starts nothing, while a valid one starts the contents screen.
 * Two tests run offline after logInAndGoOffline. One waits for the Try Again button and reloads
 * once the network is back. The other holds the AsyncTask serial executor while the user moves to
 * FAQ, so the list's load runs only after the section is left. startOnMyCourses launches the app
 * and waits for the My Courses title.
 */
package com.galridex.reader.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;

import readerbackend.ReaderBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My Courses: the user's courses with their validity; an expired one does not open. */
@RunWith(RobolectricTestRunner.class)
public class MyCoursesFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void listsTheCoursesWithTheirValidityAndOpensAValidOne() throws Exception {
        HomeScreenActivity home = CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
        View list = home.findViewById(R.id.course_items_list);
        View foundation = CourseTestSupport.row(list, R.id.course_item_title, "Foundation Course");
        // the cover, from learn.galridex.com
        ImageView cover = (ImageView) foundation.findViewById(R.id.course_item_thumnail);
        // The cover comes over the network; a bitmap 160 px tall shows that the real image has
        // arrived.
        TestSupport.waitUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 160);
        assertEquals("Valid till 31-12-2030", ((TextView) foundation.findViewById(R.id.course_item_subject)).getText().toString());
        View expired = CourseTestSupport.row(list, R.id.course_item_title, "Crash Course 2025");
        assertEquals("Expired", ((TextView) expired.findViewById(R.id.course_item_subject)).getText().toString());

        // Earlier started screens are cleared, so the null check below sees only what the expired
        // row's click started.
        CourseTestSupport.forgetStartedScreens();
        expired.performClick();
        assertEquals("This Course has Expired.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The valid course's row, when tapped, must start the course contents screen.
        assertEquals(CourseTocActivity.class.getName(), CourseTestSupport.tap(foundation).getComponent().getClassName());
    }

    @Test
    public void offlineWithNoSavedCoursesTheListOffersToTryAgain() throws Exception {
        logInAndGoOffline();
        HomeScreenActivity home = startOnMyCourses();
        Button button = (Button) home.findViewById(R.id.no_content_button);
        // The button becomes visible after the offline load finds no saved courses.
        TestSupport.waitUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("TRY AGAIN", button.getText().toString());

        // The network is restored before the click, so the retry can fetch the list.
        NewsTestSupport.setOnline(true);
        button.performClick();
        TestSupport.waitUntil(() -> CourseTestSupport.row(home.findViewById(R.id.course_items_list), R.id.course_item_title, "Foundation Course") != null);
    }

    @Test
    public void leavingMyCoursesBeforeItsListLoadsKeepsTheAppRunning() throws Exception {
        logInAndGoOffline();
        // the list's load waits until the user has gone on to another section
        CountDownLatch left = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so this blocking task holds back
        // every AsyncTask queued after it, including the list's load.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            TestSupport.openSection(startOnMyCourses(), "FAQ");
        } finally {
            // countDown in finally releases the executor even if opening FAQ throws, so the
            // executor is not left blocked.
            left.countDown();
        }
        AtomicBoolean loaded = new AtomicBoolean();
        // A task queued now runs only after the held-back load has run, so its flag shows that the
        // load went through after the section was left.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        TestSupport.waitUntil(loaded::get);
    }

    /** A student of a course store has logged in, and the device has lost its network since. */
    private static void logInAndGoOffline() throws Exception {
        // The course-store setting is switched on in the backend before the student logs in.
        ReaderBackend.setOrgField("storeCourses", "true");
        // Clears a static flag on the fragment, which would otherwise carry over from an earlier
        // test in the same run.
        MyCoursesFragment.mDownloading = false;
        TestSupport.logInAsStudent();
        // The network is turned off only after log-in, so the log-in itself still reaches the
        // backend.
        NewsTestSupport.setOnline(false);
    }

    /** Starts the app, which opens on My Courses. */
    private static HomeScreenActivity startOnMyCourses() throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        // String.valueOf copes with a null title while the activity is still starting.
        TestSupport.waitUntil(() -> "My Courses".equals(String.valueOf(home.getTitle())));
        return home;
    }
}
