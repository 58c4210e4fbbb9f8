package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.BookDecryptManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a reflowable book of My eBooks: downloaded and decrypted, or online. */
@RunWith(RobolectricTestRunner.class)
public class ReflowReaderActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        BookDecryptManager.destroyInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aDownloadedBookOpensDecrypted() throws Exception {
        final HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.download(home, "Indian Polity");

        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_button_read).performClick();
        Intent opened = TestSupport.nextStartedActivity();
        assertTrue(opened.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));
        ReflowReaderActivity reader = (ReflowReaderActivity) TestSupport.launch(opened);

        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        LibraryTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        waitForText(page, "The Constituent Assembly met for the first time on 9 December 1946");

        // back in the library, the book is on the Recent page
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LibraryTestSupport.row(home, "Recent", "Indian Polity") != null;
            }
        });
    }

    @Test
    public void aBookFileOfAnotherUserDoesNotOpen() throws Exception {
        TestSupport.logInAsStudent();
        File otherUsers = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"),
                "5c3a1f0e2b7d4e0011a1f002/5c3a1f0e2b7d4e0011b0b001.spk");

        ReflowReaderActivity reader = (ReflowReaderActivity) TestSupport.launch(
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(otherUsers)).setClass(RuntimeEnvironment.getApplication(), ReflowReaderActivity.class));

        assertTrue(reader.isFinishing());
        assertEquals(reader.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBookNotDownloadedIsReadOnline() throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();

        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_button_read).performClick();
        Intent opened = TestSupport.nextStartedActivity();
        assertFalse(opened.getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
        ReflowReaderActivity reader = (ReflowReaderActivity) TestSupport.launch(opened);

        reader.new LoadBookSectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ch2");
        waitForText((WebView) reader.findViewById(R.id.readerWebview), "Part III of the Constitution guarantees six groups of rights");
    }

    private static void waitForText(final WebView page, final String text) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = shadowOf(page).getLastLoadedUrl();
                return url != null && url.startsWith("javascript: addContentTowebview(") && url.contains(text);
            }
        });
    }
}
