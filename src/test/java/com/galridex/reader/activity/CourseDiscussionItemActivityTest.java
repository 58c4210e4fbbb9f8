/*
 * Robolectric test of a course's discussion task. It first completes the lecture before the task
 * so the task unlocks. Then it checks that the task's next button is refused until a discussion is
 * posted. The task's action button must switch the course screen to its Discussion tab with the
 * task's id and type. A post made from that tab then turns the task's title green in the contents.
 */
package com.galridex.reader.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A course's discussion task: what to do, the Discussion tab to do it in, and done by the post. */
@RunWith(RobolectricTestRunner.class)
public class CourseDiscussionItemActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aDiscussionStartedFromTheTaskDoesIt() throws Exception {
        final CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD), "Foundation Course");
        VideoPlayerActivity player = (VideoPlayerActivity) CourseTestSupport.openItem(toc, "Lecture: The Preamble");
        // Calling the video view's completion listener directly, with a null player, stands for
        // the lecture playing to its end.
        shadowOf((VideoView) player.findViewById(R.id.video_player_view)).getOnCompletionListener().onCompletion(null);
        CourseTestSupport.back("Lecture: The Preamble");

        CourseDiscussionItemActivity task = (CourseDiscussionItemActivity) CourseTestSupport.openItem(toc, "Introduce yourself");
        assertEquals("Start a discussion: tell the class why you are taking this course.",
                ((TextView) task.findViewById(R.id.discussion_message)).getText().toString().trim());
        task.findViewById(R.id.next_item_label).performClick();
        // Before any post, the next button is refused with a toast.
        assertEquals("Please start a discussion before going to next item.", ShadowToast.getTextOfLatestToast());

        Button start = (Button) task.findViewById(R.id.discussion_action_button);
        assertEquals("Start a discussion", start.getText().toString());
        start.performClick();
        // Resolved once so later checks compare title colours against it as a plain int.
        final int green = toc.getResources().getColor(R.color.galridex_green_light);
        final ViewPager tabs = (ViewPager) toc.findViewById(R.id.store_category_viewpager);
        // The start button moves the pager to index 2 asynchronously, hence the wait.
        TestSupport.waitUntil(() -> tabs.getCurrentItem() == 2);
        Fragment discussion = toc.getSupportFragmentManager().getFragments().get(2);
        assertTrue(discussion instanceof DiscussionFragment);
        // The fragment's arguments carry the task's item id and the discussion type, tying a post
        // made there to this task.
        assertEquals("c001-introduce", discussion.getArguments().getString("ITEM_ID"));
        assertEquals("startdiscussion", discussion.getArguments().getString("DISCUSSION_TYPE"));

        // the discussion started there, in the course's circle, does the task
        final RecyclerView feed = (RecyclerView) discussion.getView().findViewById(R.id.discussion_vertical_list);
        // More than one child means the feed has laid out the post-question row at index 0 and at
        // least one other row.
        TestSupport.waitUntil(() -> feed.getChildCount() > 1);
        StartDiscussionActivity post = (StartDiscussionActivity) TestSupport.launch(
                CourseTestSupport.tap(feed.getChildAt(0).findViewById(R.id.post_question_container)));
        ((TextView) post.findViewById(R.id.add_post_edit_text)).setText("I am here to learn the Constitution.");
        shadowOf(post).clickMenuItem(R.id.send_post);
        // The post screen finishes once the server accepts the post.
        TestSupport.waitUntil(post::isFinishing);
        tabs.setCurrentItem(0);
        // The item lookup may return null while the contents reload, so it is null-checked before
        // its title colour is read.
        TestSupport.waitUntil(() -> CourseTestSupport.item(toc, "Introduce yourself") != null && ((TextView) CourseTestSupport
                .item(toc, "Introduce yourself").findViewById(R.id.course_toc_title)).getCurrentTextColor() == green);
    }
}
