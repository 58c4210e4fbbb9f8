/*
 * Robolectric tests for a post's comment screen, reached from the Discussions section as the
 * student. One test opens a listed post, adds a comment, waits for the list to grow, then deletes
 * that new comment through its row menu and waits for the list to shrink. The other opens the
 * screen by a post id that does not exist and checks that a comment typed afterwards leaves no
 * progress dialog showing.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A post's comments: adding one, and deleting that one at once. */
@RunWith(RobolectricTestRunner.class)
public class CommentDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
        TestSupport.logInAsStudent();
    }

    @Test
    public void aCommentAddedIsListedAndCanBeDeletedAtOnce() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        final RecyclerView all = NewsTestSupport.list(home, 0);
        // The feed loads asynchronously; three posts means the seed data is in.
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3);
        // Index 2 is the third post, the one seeded with a comment.
        NewsTestSupport.row(all, 2).performClick(); // Ravi's post, with her comment
        CommentDetailActivity detail = (CommentDetailActivity) NewsTestSupport.launchOver(home, TestSupport.nextStartedActivity());
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.comment_vertical_list);
        // Two rows for a post with one comment, so the list holds more than the comments alone.
        assertEquals(2, comments.getAdapter().getItemCount());

        ((EditText) detail.findViewById(R.id.add_comment_edit_text)).setText("Thanks, that helps.");
        detail.findViewById(R.id.add_comment_btn).performClick();
        // The new comment is appended, so it becomes row 2 once the server has accepted it.
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 3);
        assertEquals("Thanks, that helps.", ((TextView) NewsTestSupport.row(comments, 2).findViewById(R.id.txt_comment)).getText().toString());

        // the comment just added is deleted at once, by the id the server gave it
        NewsTestSupport.row(comments, 2).findViewById(R.id.drop_down_icon).performClick();
        NewsTestSupport.tapPopupMenuItem(); // "Delete Comment"
        // Back to two rows means the delete went through for the comment just added.
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 2);
        // Row 1 still shows the seeded comment, so only the new one was removed.
        assertEquals("The Constitution itself, then a standard text.", ((TextView) NewsTestSupport.row(comments, 1).findViewById(R.id.txt_comment)).getText().toString());
    }

    @Test
    public void aCommentOnAPostThatFailedToLoadIsNotSent() throws Exception {
        HomeScreenActivity home = NewsTestSupport.openSection("Discussions");
        // opened by a post id, as a notification or a course's discussion item opens it; no such post
        CommentDetailActivity detail = (CommentDetailActivity) NewsTestSupport.launchOver(home, new Intent(home, CommentDetailActivity.class)
                .putExtra("post_id", "5c3a1f0e2b7d4e0011a1a0ff").putExtra("item_type", "").putExtra("comment_id", ""));
        // The load of the unknown post fails with this toast before anything is typed.
        TestSupport.waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) detail.findViewById(R.id.add_comment_edit_text)).setText("Is this still open?");
        detail.findViewById(R.id.add_comment_btn).performClick();
        // Running the main looper's pending tasks lets any dialog the click would open appear
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no "Posting comment..." left spinning
        assertFalse(detail.isFinishing());
    }
}
