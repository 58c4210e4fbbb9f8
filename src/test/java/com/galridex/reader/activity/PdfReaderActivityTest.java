/*
 * Robolectric test of a PDF eBook sample opened from its store page. It opens the book page from
 * the store, waits for Read sample, and launches the PdfReaderActivity that was started. It checks
 * that the first sample page is shown by a MuPDFReaderView, that a chapter beyond the sample jumps
 * to the end-of-sample page, and that its buy button puts the book in the cart.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.galridex.learn.reader.R;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.fragments.ShoppingCartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A PDF eBook's sample, opened by the store page's Read sample. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theSampleShowsItsPagesAndTheContentsLeadToTheEndOfSample() throws Exception {
        // The book page opens from a tap on its cover image next to the title.
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "Economy Notes", R.id.img_store_item);
        final Activity book = TestSupport.launch(TestSupport.nextStartedActivity());
        // The sample button becomes visible only after the book page has loaded its details.
        TestSupport.waitUntil(() -> book.findViewById(R.id.preview_sample_button).getVisibility() == View.VISIBLE);
        book.findViewById(R.id.preview_sample_button).performClick();
        final PdfReaderActivity reader = (PdfReaderActivity) TestSupport.launch(ReadersTestSupport.nextStarted(PdfReaderActivity.class));

        // the first sample page, fetched as a PDF and shown by the PDF view
        TestSupport.waitUntil(() -> reader.findViewById(R.id.mupdf_wrapper) != null
                && ((ViewGroup) reader.findViewById(R.id.mupdf_wrapper)).getChildAt(0) instanceof MuPDFReaderView);
        assertEquals("1 / 4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());

        // a chapter beyond the sample opens the end of the sample, which offers the book
        ReadersTestSupport.tapTocEntry(reader, "The Budget");
        // The buy button exists only on the end-of-sample page, so its presence means the jump has
        // happened.
        TestSupport.waitUntil(() -> reader.findViewById(R.id.sample_buy_button) != null);
        // The pager is zero-based: item 2 is its third page.
        assertEquals(2, ((ReaderBookView) reader.findViewById(R.id.pdfViewPager)).getCurrentItem());
        Button buy = (Button) reader.findViewById(R.id.sample_buy_button);
        assertEquals("Buy \u20b9150", buy.getText().toString());
        buy.performClick();
        // The cart fragment is added after the buy click has been handled, so the test waits for
        // it.
        TestSupport.waitUntil(() -> ShoppingCartFragment.getInstance().isAdded());
        assertEquals("Economy Notes", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemName());
    }
}
