package com.galridex.reader.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.fragments.DiscussionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A course's discussion task: what to do, and the Discussion tab to do it in. */
@RunWith(RobolectricTestRunner.class)
public class CourseDiscussionItemActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void startADiscussionLeadsToTheCoursesDiscussionTab() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD), "Foundation Course");
        VideoPlayerActivity player = (VideoPlayerActivity) CourseTestSupport.openItem(toc, "Lecture: The Preamble");
        shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getOnCompletionListener().onCompletion(null);
        CourseTestSupport.back("Lecture: The Preamble");

        CourseDiscussionItemActivity task = (CourseDiscussionItemActivity) CourseTestSupport.openItem(toc, "Introduce yourself");
        assertEquals("Start a discussion: tell the class why you are taking this course.",
                ((TextView) task.findViewById(R.id.discussion_message)).getText().toString().trim());
        task.findViewById(R.id.next_item_label).performClick();
        assertEquals("Please start a discussion before going to next item.", ShadowToast.getTextOfLatestToast());

        Button start = (Button) task.findViewById(R.id.discussion_action_button);
        assertEquals("Start a discussion", start.getText().toString());
        start.performClick();
        final ViewPager tabs = (ViewPager) toc.findViewById(R.id.store_category_viewpager);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getCurrentItem() == 2;
            }
        });
        Fragment discussion = toc.getSupportFragmentManager().getFragments().get(2);
        assertTrue(discussion instanceof DiscussionFragment);
        assertEquals("c001-introduce", discussion.getArguments().getString("ITEM_ID"));
        assertEquals("startdiscussion", discussion.getArguments().getString("DISCUSSION_TYPE"));
    }
}
