/*
 * Robolectric test that downloads a PDF book in My eBooks, opens it with the row's Read button and
 * checks the page counter in the reader. It then moves through the book by the table of contents
 * and by the bottom seek bar. Each step is read back through the pageNumber text, shown as current
 * page over page count.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.PdfFileDecryptManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reading a downloaded PDF book of My eBooks: its pages, its table of contents and going to a page. */
@RunWith(RobolectricTestRunner.class)
public class MainPdfReaderActivityTest {

    /**
     * Runs before each test so the book download and reader state start empty.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // Clears the PdfFileDecryptManager instance kept for the application after freshStart, so
        // no decrypt state from an earlier test is reused.
        PdfFileDecryptManager.destroyInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aDownloadedPdfBookOpensWithItsPassword() throws Exception {
        // The book must be downloaded first, or its row would offer no Read.
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.download(home, "Economy Notes");

        LibraryTestSupport.row(home, "All eBooks", "Economy Notes").findViewById(R.id.library_button_read).performClick();
        // Read does not open the reader itself; the started intent is checked and then launched by
        // hand.
        Intent opened = TestSupport.nextStartedActivity();
        assertEquals(MainPdfReaderActivity.class.getName(), opened.getComponent().getClassName());
        final MainPdfReaderActivity reader = (MainPdfReaderActivity) TestSupport.launch(opened);

        // The page counter stays empty until the PDF has been opened and its first page shown, so
        // the test polls until the text is non-empty.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) reader.findViewById(R.id.pageNumber)).getText().length() > 0;
            }
        });
        assertEquals("1 / 4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
        // The action bar title is the book's name as listed in the library.
        assertEquals("Economy Notes", reader.getSupportActionBar().getTitle());

        // the table of contents, then the bar at the bottom, go to a page
        ReadersTestSupport.tapTocEntry(reader, "The Budget");
        // "The Budget" starts on page 3 of 4.
        assertEquals("3 / 4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.pdf_reader_seek_bar);
        // Seek bar progress is zero-based: progress 3 is shown as "4 / 4".
        seekBar.setProgress(3);
        // setProgress alone does not call onStopTrackingTouch, and the reader changes page only on
        // that call, so the listener is invoked by hand.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("4 / 4", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
    }
}
