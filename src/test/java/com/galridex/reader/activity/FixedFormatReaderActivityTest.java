package com.galridex.reader.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.customviews.ReaderBookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A fixed-format eBook of My eBooks, read page by page online. */
@RunWith(RobolectricTestRunner.class)
public class FixedFormatReaderActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void pagesTurnByATapAndByTheContents() throws Exception {
        FixedFormatReaderActivity reader = (FixedFormatReaderActivity) ReadersTestSupport.read(LibraryTestSupport.openMyEBooks(), "World Atlas");
        ReaderBookView pager = (ReaderBookView) reader.findViewById(R.id.ffViewPager);
        WebView page = waitForPage(pager, 0, "Mountains, plateaus, plains and rivers of India");

        // a tap on the right quarter of the page turns it
        long now = SystemClock.uptimeMillis();
        float x = page.getResources().getDisplayMetrics().widthPixels * 0.9f;
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no second tap follows
        waitForPage(pager, 1, "States, union territories and their capitals");
        assertEquals("2 / 3", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());

        ReadersTestSupport.tapTocEntry(reader, "The World");
        waitForPage(pager, 2, "Continents, oceans and the countries of the world");
    }

    /** Waits until the pager shows the page at that index with this text in its web view. */
    private static WebView waitForPage(final ReaderBookView pager, final int index, final String text) throws Exception {
        final WebView[] page = new WebView[1];
        TestSupport.waitUntil(() -> {
            PagerAdapter pages = pager.getAdapter();
            if (pages == null || pager.getCurrentItem() != index) {
                return false;
            }
            Fragment shown = (Fragment) pages.instantiateItem(pager, index);
            page[0] = shown.getView() == null ? null : (WebView) shown.getView().findViewById(R.id.reader_webview);
            return page[0] != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page[0]).getLastLoadDataWithBaseURL().data.contains(text);
        });
        return page[0];
    }
}
