/*
 * Logs in, opens the Discussions section and waits in setUp for the All feed's three posts, then
 * starts a discussion from home and posts it through the menu's send item. After a post, the start
 * screen finishes, home is resumed, and the feed is polled until a fourth post appears. That new
 * post's text, and in one test its links, are read at position 1. The tests cover a mention picked
 * from server suggestions, an empty post refused with a toast, and a link with a dollar sign kept
 * whole as one link.
 */
package com.galridex.reader.activity;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting a discussion from the All feed. */
@RunWith(RobolectricTestRunner.class)
public class StartDiscussionActivityTest {

    /**
     * Shared by each test: the home screen and its All list, which is read again after a post to
     * see the new one.
     */
    private HomeScreenActivity home;
    private RecyclerView all;

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
        TestSupport.logInAsStudent();
        home = NewsTestSupport.openSection("Discussions");
        all = NewsTestSupport.list(home, 0);
        // Three posts is the feed before any test posts, so a count of four later means exactly
        // one was added.
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aPostWithAMentionAppearsInTheFeed() throws Exception {
        StartDiscussionActivity start = NewsTestSupport.startDiscussion(home);
        final MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) start.findViewById(R.id.add_post_edit_text);
        box.setText("Ask @Ra"); // asks the server for names starting "ra"
        // Setting the text on each poll repeats the filtering until the server's suggestions have
        // arrived; one name left means they have.
        TestSupport.waitUntil(() -> {
            box.setText("Ask @Rav"); // typing on filters what it suggested
            return box.getAdapter().getCount() == 1;
        });
        assertEquals("Ravi Kumar", box.getAdapter().getItem(0));
        // Position 0 is the only suggestion left after the filtering.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0); // the suggestion tapped
        // After the pick, the full text is set by hand to the post as it should read.
        box.setText("Ask @Ravi Kumar about #prelims strategy");
        shadowOf(start).clickMenuItem(R.id.send_post);
        // The screen finishing is the sign that the post was sent.
        TestSupport.waitUntil(start::isFinishing);

        // Home is resumed so the feed loads again and shows the new post.
        NewsTestSupport.resume(home);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 4);
        // The new post is read at position 1; scrolling there makes the list bind a holder for it.
        all.scrollToPosition(1);
        TestSupport.waitUntil(() -> all.findViewHolderForAdapterPosition(1) != null);
        TextView text = (TextView) all.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_question);
        assertEquals("Ask @Ravi Kumar about #prelims strategy", text.getText().toString().trim());
    }

    @Test
    public void anEmptyPostIsRefused() throws Exception {
        StartDiscussionActivity start = NewsTestSupport.startDiscussion(home);
        // With nothing typed, sending shows a toast and the screen stays open.
        shadowOf(start).clickMenuItem(R.id.send_post);

        assertEquals("Please write something... ", ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
    }

    @Test
    public void aLinkWithADollarSignIsPostedWhole() throws Exception {
        StartDiscussionActivity start = NewsTestSupport.startDiscussion(home);
        ((MultiAutoCompleteTextView) start.findViewById(R.id.add_post_edit_text)).setText("Offer at https://content.example/offers/price$7off today");
        shadowOf(start).clickMenuItem(R.id.send_post);
        TestSupport.waitUntil(start::isFinishing);

        NewsTestSupport.resume(home);
        TestSupport.waitUntil(() -> all.getAdapter().getItemCount() == 4);
        TextView text = (TextView) NewsTestSupport.row(all, 1).findViewById(R.id.txt_question);
        assertEquals("Offer at https://content.example/offers/price$7off today", text.getText().toString().trim());
        // The text stays as typed and carries one link span, whose URL keeps the part after $ and
        // stops at the space before "today".
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://content.example/offers/price$7off", links[0].getURL());
    }
}
