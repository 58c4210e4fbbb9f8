/*
 * Tests a store eBook's detail page. The first test opens the page from the store home and waits
 * for its related books and table of contents. It then clicks the contents, description and sample
 * buttons one by one, checking the activity each click starts. The second test launches the page
 * directly with an unknown BOOK_WEB_URL extra and waits for the app's error toast. The third
 * shares the page and feeds the shared link back in, checking that it opens the same book. Each
 * click in the first test is made on the same book activity, and nextStartedActivity then hands
 * back the intent that click started.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A store eBook's page, opened from the store home. */
@RunWith(RobolectricTestRunner.class)
public class StoreBookDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theBookPageShowsItsDetailsContentsDescriptionRelatedBooksAndSample() throws Exception {
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "Indian Polity", R.id.img_store_item);
        Activity book = TestSupport.launch(TestSupport.nextStartedActivity());

        // The related-book title is used as the signal that the page has loaded before any of its
        // fields are read.
        StoreTestSupport.waitForText(book, "Economy Notes");
        // Polled because the contents text can be filled in after the page appears. startsWith
        // checks only the first chapter, so the rest of the contents may change.
        TestSupport.waitUntil(() -> ((TextView) book.findViewById(R.id.toc_text)).getText().toString().startsWith("Making of the Constitution"));
        // The comparison is against the whole label as displayed, including the brackets and the
        // "OFF" suffix.
        assertEquals("(17% OFF)", ((TextView) book.findViewById(R.id.bs_item_discount)).getText().toString());

        book.findViewById(R.id.read_more_toc).performClick();
        // The contents screen is launched only to wait for a later chapter name, which shows that
        // the full contents reached it.
        StoreTestSupport.waitForText(TestSupport.launch(TestSupport.nextStartedActivity()), "Parliament");

        book.findViewById(R.id.read_more_description).performClick();
        WebView description = (WebView) TestSupport.launch(TestSupport.nextStartedActivity())
                .findViewById(R.id.book_description_webview);
        // Unlike the other WebView checks, this one is not polled. It relies on the description
        // screen having loaded its data by the time launch returns.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("The Constitution, Parliament"));

        book.findViewById(R.id.preview_sample_button).performClick();
        Intent sample = TestSupport.nextStartedActivity();
        assertEquals(ReflowReaderActivity.class.getName(), sample.getComponent().getClassName());
        // getBooleanExtra defaults to false, so a sample intent without IS_SAMPLE fails this
        // check.
        assertTrue(sample.getBooleanExtra("IS_SAMPLE", false));
    }

    @Test
    public void aBookTheStoreDoesNotKnowShowsAnError() throws Exception {
        // startApp runs before the direct launch, so the page opens without going through the
        // store home.
        TestSupport.startApp();
        TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), StoreBookDetailActivity.class)
                .putExtra("BOOK_WEB_URL", "no-such-book"));

        // Comparing against the string resource instead of a literal keeps the test independent of
        // the message's wording.
        TestSupport.waitUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSharedLinkOfTheBookOpensItsPage() throws Exception {
        // allowBranch is called before the page opens, and waitForBranch after it has loaded. Only
        // then is the share menu item clicked.
        StoreTestSupport.allowBranch();
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "Indian Polity", R.id.img_store_item);
        Activity book = TestSupport.launch(TestSupport.nextStartedActivity());
        StoreTestSupport.waitForText(book, "Economy Notes");
        StoreTestSupport.waitForBranch();

        shadowOf(book).clickMenuItem(R.id.share);

        Intent chooser = TestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent under EXTRA_INTENT, and the shared link is that
        // inner intent's EXTRA_TEXT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith("https://reader.app.link/"));
        StoreTestSupport.openLink(link);
        Intent opened = TestSupport.nextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Following the link must start the book page again, carrying the same BOOK_WEB_URL value
        // that identifies this book.
        assertEquals("indian-polity", opened.getStringExtra("BOOK_WEB_URL"));
    }
}
