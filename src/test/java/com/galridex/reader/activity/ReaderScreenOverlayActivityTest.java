/*
 * Robolectric test of the guide shown over the reader. On the first opening of a book the guide
 * activity starts; its first Got it flips to the second page and the second button finishes it.
 * The book is then left and reopened, and once its section has loaded no further activity has been
 * started.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.galridex.learn.reader.R;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's guide, shown over the reader the first time a book is opened, and only then. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreenOverlayActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theGuideShowsOnTheFirstOpeningOnly() throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        // Opens the book from My eBooks; the reader starts the guide on its own.
        Activity reader = ReadersTestSupport.read(home, "Indian Polity");

        Activity guide = TestSupport.launch(ReadersTestSupport.nextStarted(ReaderScreenOverlayActivity.class));
        ViewFlipper pages = (ViewFlipper) guide.findViewById(R.id.readerGuidelineFlipper);
        guide.findViewById(R.id.guideLineGotItButton).performClick();
        // Displayed children are zero-based: 1 is the guide's second page.
        assertEquals(1, pages.getDisplayedChild());
        guide.findViewById(R.id.guideLineGotItButton2).performClick();
        assertTrue(guide.isFinishing());

        // Closes the reader before the book is reopened.
        ReadersTestSupport.leave(reader);
        reader = ReadersTestSupport.read(home, "Indian Polity");
        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        // Calls the page's ReaderJsInterface isDomReady, as the page's script would, so the reader
        // goes on to load its section.
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        ReadersTestSupport.waitForSection(page, "The Constituent Assembly met");
        // By now the reader has finished opening; an empty started-activity queue shows the guide
        // was not shown again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
