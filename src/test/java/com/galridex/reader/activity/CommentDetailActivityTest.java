package com.galridex.reader.activity;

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

import static org.junit.Assert.assertEquals;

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
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3);
        NewsTestSupport.row(all, 2).performClick(); // Ravi's post, with her comment
        CommentDetailActivity detail = (CommentDetailActivity) NewsTestSupport.launchOver(home, TestSupport.nextStartedActivity());
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.comment_vertical_list);
        assertEquals(2, comments.getAdapter().getItemCount());

        ((EditText) detail.findViewById(R.id.add_comment_edit_text)).setText("Thanks, that helps.");
        detail.findViewById(R.id.add_comment_btn).performClick();
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 3);
        assertEquals("Thanks, that helps.", ((TextView) NewsTestSupport.row(comments, 2).findViewById(R.id.txt_comment)).getText().toString());

        // the comment just added is deleted at once, by the id the server gave it
        NewsTestSupport.row(comments, 2).findViewById(R.id.drop_down_icon).performClick();
        NewsTestSupport.tapPopupMenuItem(); // "Delete Comment"
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 2);
        assertEquals("The Constitution itself, then a standard text.", ((TextView) NewsTestSupport.row(comments, 1).findViewById(R.id.txt_comment)).getText().toString());
    }
}
