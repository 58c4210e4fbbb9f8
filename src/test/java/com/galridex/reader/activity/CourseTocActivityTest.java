/*
 * Robolectric tests for a course's contents screen, opened from My Courses as the student. The
 * first test checks that the guide screen is started on the first open, the tab titles and the
 * title colour of three items. The second checks that a locked item is refused both on screen and
 * by the server. After the lecture before it is completed, the same item opens, the lecture's
 * title turns green and progress reaches 25%.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.network.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A course: its guide on the first open, its tabs and its items, each open once the one before is done. */
@RunWith(RobolectricTestRunner.class)
public class CourseTocActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theFirstOpenShowsTheGuideAndTheItemsInOrder() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD), "Foundation Course");

        // The guide is the first screen started after the course opens.
        Intent guide = TestSupport.nextStartedActivity();
        assertEquals(CourseGuideActivity.class.getName(), guide.getComponent().getClassName());
        TabLayout tabs = (TabLayout) toc.findViewById(R.id.tabs);
        assertEquals("Course Home", tabs.getTabAt(0).getText());
        assertEquals("Discussion", tabs.getTabAt(2).getText());
        // The first item is shown in green, the colour the lecture also turns once completed.
        assertEquals(color(toc, R.color.galridex_green_light), titleColor(toc, "Getting started"));
        assertEquals(color(toc, R.color.galridex_blue_light), titleColor(toc, "Lecture: The Preamble"));
        assertEquals(color(toc, R.color.text_color_normal), titleColor(toc, "Final quiz"));
    }

    @Test
    public void aLockedItemIsRefusedUntilTheOneBeforeIsDone() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD), "Foundation Course");
        // Clearing the started intents lets the null check below prove that the locked tap started
        // nothing.
        CourseTestSupport.forgetStartedScreens();
        CourseTestSupport.item(toc, "Introduce yourself").performClick();
        assertEquals("This item is locked.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A direct request for the locked item's discussion returns 403, so the lock also holds on
        // the server.
        assertEquals(403, ApiClient.doGetRequest("courses/" + CourseTestSupport.FOUNDATION + "/startdiscussion/c001-introduce/get",
                new HashMap<String, String>()).getStatusCode());

        VideoPlayerActivity player = (VideoPlayerActivity) CourseTestSupport.openItem(toc, "Lecture: The Preamble");
        // Calling the completion listener with a null player marks the lecture as played.
        shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getOnCompletionListener().onCompletion(null);
        CourseTestSupport.back("Lecture: The Preamble");
        assertEquals(color(toc, R.color.galridex_green_light), titleColor(toc, "Lecture: The Preamble"));
        TextView progress = (TextView) toc.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.course_progress_view);
        // The progress view is in the fragment at index 1.
        assertEquals("25%", progress.getText().toString());

        // The same item that was refused now starts its discussion screen.
        Intent discussion = CourseTestSupport.tap(CourseTestSupport.item(toc, "Introduce yourself"));
        assertEquals(CourseDiscussionItemActivity.class.getName(), discussion.getComponent().getClassName());
    }

    /**
     * Reads an item's current title colour; fails if no item has that title.
     */
    private static int titleColor(CourseTocActivity toc, String title) {
        return ((TextView) CourseTestSupport.item(toc, title).findViewById(R.id.course_toc_title)).getCurrentTextColor();
    }

    /**
     * Uses the app's resources so the expected colour is whatever the colour resource resolves to.
     */
    private static int color(CourseTocActivity toc, int id) {
        return toc.getResources().getColor(id);
    }
}
