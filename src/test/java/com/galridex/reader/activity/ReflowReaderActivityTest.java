/*
 * Exercises the reflowable reader in Robolectric against the test backend, driving its WebView
 * from both sides. The tests call the JavaScript bridge methods (isDomReady, loadNextPrevSection,
 * handleIntraLink, openImageZoomer) as the page would, then read back the javascript: URLs and the
 * HTML the activity loads. Downloaded books go through BookDecryptManager, whose instance setUp
 * destroys so none carries over between tests, while books read online are fetched a section at a
 * time. Other tests cover a book file from another user's folder, the last-read chapter kept
 * locally and on the server, saved reading settings, and a store sample that ends in a buy button.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.SessionUtility;

import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // The decrypt manager is held for the whole process, so it is destroyed here along with
        // freshStart; otherwise one test's instance would remain for the next.
        BookDecryptManager.destroyInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aDownloadedBookOpensDecrypted() throws Exception {
        final HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.download(home, "Indian Polity");

        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_button_read).performClick();
        // Robolectric records started activities without running them, so the intent is taken here
        // and launched explicitly after its flag is checked.
        Intent opened = TestSupport.nextStartedActivity();
        assertTrue(opened.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));
        ReflowReaderActivity reader = (ReflowReaderActivity) TestSupport.launch(opened);

        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        // The test makes the page's isDomReady call through the ReaderJsInterface bridge itself,
        // as the loaded script would; the book text is awaited after it.
        LibraryTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        // Decrypted text reaches the page inside an addContentTowebview javascript: URL, so
        // finding this sentence there shows the file was read and decrypted.
        waitForText(page, "The Constituent Assembly met for the first time on 9 December 1946");

        // back in the library, the book is on the Recent page
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        // The Recent row may not be there at once, so it is polled for until present.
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
        // The path lies under a different user's folder than the one of the student who is logged
        // in, so the reader has to refuse it.
        File otherUsers = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"),
                "5c3a1f0e2b7d4e0011a1f002/5c3a1f0e2b7d4e0011b0b001.spk");

        // Opened as ACTION_VIEW of a file URI, the way another app would hand a file over.
        ReflowReaderActivity reader = (ReflowReaderActivity) TestSupport.launch(
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(otherUsers)).setClass(RuntimeEnvironment.getApplication(), ReflowReaderActivity.class));

        // The reader finishes itself at once and shows the generic error toast instead of the
        // book.
        assertTrue(reader.isFinishing());
        assertEquals(reader.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBookNotDownloadedIsReadOnlineChapterByChapter() throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        SessionUtility.getInstance(home).updateUserGuideFlagForReader(false); // the reader's guide was seen
        ReflowReaderActivity reader = (ReflowReaderActivity) ReadersTestSupport.read(home, "Indian Polity");
        // The default is true, so a missing extra would fail the check just as a true one would;
        // only an explicit false passes.
        assertFalse(reader.getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));

        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        // The HTML loaded into the WebView must hold the full text of each of the three raw
        // scripts, not links to them.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(raw(R.raw.reader)) && html.contains(raw(R.raw.jquery_min)) && html.contains(raw(R.raw.book)));
        // waitForSection returns the section's content once it has been pushed into the page; its
        // return value is used further on.
        ReadersTestSupport.waitForSection(page, "The Constituent Assembly met");

        // Requests for the next section come from the page through the bridge, so the test calls
        // loadNextPrevSection itself.
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "loadNextPrevSection", "next");
        ReadersTestSupport.waitForSection(page, "Part III of the Constitution guarantees six groups of rights");
        ReadersTestSupport.tapTocEntry(reader, "Parliament");
        ReadersTestSupport.waitForSection(page, "The Lok Sabha, the House of the People");
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.pdf_reader_seek_bar);
        seekBar.setProgress(5);
        // setProgress does not call onStopTrackingTouch, so the test calls it to make the reader
        // jump to the section at position 5.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ReadersTestSupport.waitForSection(page, "The 73rd and 74th Amendments");

        // a link to another chapter: the page hands it back as the id of a chapter and a paragraph
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://reader.example/readerapi/ch3.xml#top");
        // The WebViewClient catches a link to another chapter file under the reader's base URL and
        // passes only its relative part, ch3.xml#top, to the page's handleIntralinkClick.
        assertEquals("javascript: handleIntralinkClick('ch3.xml#top');", shadowOf(page).getLastLoadedUrl());
        // The page answers with chapter and fragment joined by a hyphen, ch3-top, which the reader
        // resolves to chapter ch3, Directive Principles.
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "handleIntraLink", "ch3-top");
        String chapter = ReadersTestSupport.waitForSection(page, "Part IV sets out the principles");

        // tapping the chapter's picture
        Matcher picture = Pattern.compile("<img src=\\\\\"(.*?)\\\\\"").matcher(chapter);
        // The quotes are matched as backslash-escaped because the img tag sits inside a JavaScript
        // string argument; group 1 is the image path that the page would pass on.
        assertTrue(picture.find());
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "openImageZoomer", picture.group(1));
        Intent zoom = ReadersTestSupport.nextStarted(ImageZoomerActivity.class);
        // The reader turns the page's image path into a full URL under the book's mob assets on
        // the reader API before starting the zoomer.
        assertEquals("https://reader.example/readerapi/books/5c3a1f0e2b7d4e0011b0b001/mob/assets/principles.png", zoom.getStringExtra("URL"));
        WebView zoomed = (WebView) TestSupport.launch(zoom).findViewById(R.id.image_zoomer_webview);
        // The zoomer embeds the image in HTML that it loads with a base URL, rather than loading
        // the image URL directly.
        assertTrue(shadowOf(zoomed).getLastLoadDataWithBaseURL().data.contains("books/5c3a1f0e2b7d4e0011b0b001/mob/assets/principles.png"));
    }

    @Test
    public void theLastReadChapterIsKeptAndReopened() throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        SessionUtility.getInstance(home).updateUserGuideFlagForReader(false);
        // Unlike the online test, the book is downloaded before reading.
        LibraryTestSupport.download(home, "Indian Polity");
        ReflowReaderActivity reader = (ReflowReaderActivity) ReadersTestSupport.read(home, "Indian Polity");
        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        ReadersTestSupport.waitForSection(page, "The Constituent Assembly met");
        ReadersTestSupport.tapTocEntry(reader, "Directive Principles");
        ReadersTestSupport.waitForSection(page, "Part IV sets out the principles");
        ReadersTestSupport.leave(reader);
        // awaitSerialTasks lets queued background work finish, so the saved position is in place
        // before the reader is reopened and before the server is checked.
        ReadersTestSupport.awaitSerialTasks();

        reader = (ReflowReaderActivity) ReadersTestSupport.read(home, "Indian Polity");
        page = (WebView) reader.findViewById(R.id.readerWebview);
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        // Reopening lands directly on the Directive Principles chapter rather than the first one.
        ReadersTestSupport.waitForSection(page, "Part IV sets out the principles");
        // the server kept it too: a new login brings it back
        TestSupport.logInAsStudent();
        // What is kept is the chapter id, ch3, not the TOC title or the section text.
        assertEquals("ch3", SessionUtility.getInstance(home).getLastReadLocationOnLine("5c3a1f0e2b7d4e0011b0b001"));
    }

    @Test
    public void theReadingSettingsAreSavedAndAppliedOnReopening() throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        SessionUtility.getInstance(home).updateUserGuideFlagForReader(false);
        ReflowReaderActivity reader = (ReflowReaderActivity) ReadersTestSupport.read(home, "Indian Polity");
        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        ReadersTestSupport.waitForSection(page, "The Constituent Assembly met");

        // Each setting is sent to the page at once as a javascript: call, and is also stored for
        // the next opening.
        shadowOf(reader).clickMenuItem(R.id.reader_settings_menu);
        reader.findViewById(R.id.increase_font_btn).performClick();
        // One tap on increase gives size 19, the same value the reopened section call carries
        // below.
        assertEquals("javascript: updateFontSize('19');", shadowOf(page).getLastLoadedUrl());
        reader.findViewById(R.id.black_background).performClick();
        assertEquals("javascript: changeTheme('night');", shadowOf(page).getLastLoadedUrl());
        // Line height and alignment are not checked here; they are checked only after reopening,
        // as classes on the body tag.
        reader.findViewById(R.id.line_height_large).performClick();
        reader.findViewById(R.id.justify_left).performClick();
        ReadersTestSupport.leave(reader);

        reader = (ReflowReaderActivity) ReadersTestSupport.read(home, "Indian Polity");
        page = (WebView) reader.findViewById(R.id.readerWebview);
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        // On reopening, the saved theme, line height and alignment come back as classes on the
        // body of the loaded HTML.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<body class=\"night line-height-large justify-left\">"));
        // The font size 19 comes back as an argument of the first section call, not through a
        // separate updateFontSize call.
        assertTrue(ReadersTestSupport.waitForSection(page, "The Constituent Assembly met").contains(",'no',19,"));
    }

    @Test
    public void aStoreBookSampleShowsItsChaptersThenOffersTheBook() throws Exception {
        // The book's store page is reached by tapping near its title on the cover image in the
        // store list.
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "Indian Polity", R.id.img_store_item);
        final Activity book = TestSupport.launch(TestSupport.nextStartedActivity());
        SessionUtility.getInstance(book).updateUserGuideFlagForReader(false);
        // The sample button is not shown at once, so the test waits until it becomes visible.
        TestSupport.waitUntil(() -> book.findViewById(R.id.preview_sample_button).getVisibility() == View.VISIBLE);
        book.findViewById(R.id.preview_sample_button).performClick();
        ReflowReaderActivity reader = (ReflowReaderActivity) TestSupport.launch(ReadersTestSupport.nextStarted(ReflowReaderActivity.class));

        WebView page = (WebView) reader.findViewById(R.id.readerWebview);
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "isDomReady");
        ReadersTestSupport.waitForSection(page, "The Constituent Assembly met");
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "loadNextPrevSection", "next");
        ReadersTestSupport.waitForSection(page, "Part III of the Constitution");
        // The sample holds two sections; asking for the next one after the second is the point at
        // which the buy button is expected.
        ReadersTestSupport.pageCalls(page, "ReaderJsInterface", "loadNextPrevSection", "next");

        Button buy = (Button) reader.findViewById(R.id.sample_buy_button);
        // The label carries the book's price, in rupees, from the store data.
        assertEquals("Buy \u20b9250", buy.getText().toString());
        buy.performClick();
        // Buying from the sample puts the book in the cart; the cart fragment, reached through
        // getInstance, is checked once it is attached.
        TestSupport.waitUntil(() -> ShoppingCartFragment.getInstance().isAdded());
        assertEquals("Indian Polity", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemName());
    }

    /**
     * Reads a raw resource as UTF-8 text, so a script's whole contents can be searched for inside
     * the HTML the reader built.
     */
    private static String raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return new String(IOUtils.toByteArray(in), "UTF-8");
        }
    }

    private static void waitForText(final WebView page, final String text) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = shadowOf(page).getLastLoadedUrl();
                // Only an addContentTowebview call carrying the text counts; a null URL means
                // nothing has loaded yet, and other javascript: calls keep the wait going.
                return url != null && url.startsWith("javascript: addContentTowebview(") && url.contains(text);
            }
        });
    }
}
