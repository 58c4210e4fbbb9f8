/*
 * Robolectric tests of the fixed-format reader. One test downloads an eBook from My eBooks, turns
 * a page with a tap near its right edge and jumps to a page from the contents. The other opens the
 * same book's sample from the store. Asking the sample for a page it does not include leads to a
 * page offering the book for sale. Pages are web views loaded with HTML, so a page counts as shown
 * once the pager is at its index and that web view's last loaded data contains the expected text.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.customviews.ReaderBookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A fixed-format eBook of My eBooks, downloaded and read page by page; its sample from the store. */
@RunWith(RobolectricTestRunner.class)
public class FixedFormatReaderActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void pagesTurnByATapAndByTheContents() throws Exception {
        FixedFormatReaderActivity reader = (FixedFormatReaderActivity) ReadersTestSupport.downloadAndRead("World Atlas");
        ReaderBookView pager = (ReaderBookView) reader.findViewById(R.id.ffViewPager);
        // Page 0 must be loaded before a touch can be sent to its web view.
        WebView page = waitForPage(pager, 0, "Mountains, plateaus, plains and rivers of India");

        // a tap on the right quarter of the page turns it
        long now = SystemClock.uptimeMillis();
        // 90% of the screen width lies in the right quarter, where a tap turns the page.
        float x = page.getResources().getDisplayMetrics().widthPixels * 0.9f;
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        // A down and an up 50 ms apart at the same point make a single tap at y = 100.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
        // Advancing the clock 400 ms lets any wait for a second tap expire, so the single tap is
        // acted on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no second tap follows
        waitForPage(pager, 1, "States, union territories and their capitals");
        // The counter is one-based: index 1 shows as "2 / 3".
        assertEquals("2 / 3", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());

        ReadersTestSupport.tapTocEntry(reader, "The World");
        waitForPage(pager, 2, "Continents, oceans and the countries of the world");
    }

    @Test
    public void theSampleFromTheStorePageShowsItsPageThenOffersTheBook() throws Exception {
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "All eBooks", R.id.store_category_view_more_btn);
        Activity list = TestSupport.launch(TestSupport.nextStartedActivity());
        RecyclerView items = (RecyclerView) list.findViewById(R.id.items_recycler_view);
        // Twelve items means the whole "All eBooks" list has loaded.
        TestSupport.waitUntil(() -> items.getAdapter().getItemCount() == 12);
        // Only laid-out rows can be found by tapNear, so the fourth row is scrolled into view
        // first.
        items.scrollToPosition(3); // the newest first: World Atlas is the fourth
        StoreTestSupport.tapNear(list, "World Atlas", R.id.img_store_item);
        final Activity book = TestSupport.launch(TestSupport.nextStartedActivity());
        // The preview button stays hidden until the book's details load.
        TestSupport.waitUntil(() -> book.findViewById(R.id.preview_sample_button).getVisibility() == View.VISIBLE);
        book.findViewById(R.id.preview_sample_button).performClick();
        FixedFormatReaderActivity reader = (FixedFormatReaderActivity) TestSupport.launch(ReadersTestSupport.nextStarted(FixedFormatReaderActivity.class));
        ReaderBookView pager = (ReaderBookView) reader.findViewById(R.id.ffViewPager);
        waitForPage(pager, 0, "Mountains, plateaus, plains and rivers of India");

        // a page beyond the sample opens the end of the sample, which offers the book
        ReadersTestSupport.tapTocEntry(reader, "The World");
        // The sample's pager stops at index 1, where the end-of-sample page with the buy button
        // stands in for the requested page.
        TestSupport.waitUntil(() -> pager.getCurrentItem() == 1 && reader.findViewById(R.id.sample_buy_button) != null);
        assertEquals("Buy \u20b9400", ((Button) reader.findViewById(R.id.sample_buy_button)).getText().toString());
    }

    /** Waits until the pager shows the page at that index with this text in its web view. */
    private static WebView waitForPage(final ReaderBookView pager, final int index, final String text) throws Exception {
        // One-element array so the lambda can hand the found web view back to this method.
        final WebView[] page = new WebView[1];
        TestSupport.waitUntil(() -> {
            PagerAdapter pages = pager.getAdapter();
            // Checks nothing until the adapter exists and the pager has reached the index.
            if (pages == null || pager.getCurrentItem() != index) {
                return false;
            }
            // The adapter is asked for the item at this index, and the result is cast to the
            // Fragment that holds the page.
            Fragment shown = (Fragment) pages.instantiateItem(pager, index);
            page[0] = shown.getView() == null ? null : (WebView) shown.getView().findViewById(R.id.reader_webview);
            // Until the page's HTML is loaded the last load is null, so it is checked before its
            // data is searched.
            return page[0] != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page[0]).getLastLoadDataWithBaseURL().data.contains(text);
        });
        return page[0];
    }
}
