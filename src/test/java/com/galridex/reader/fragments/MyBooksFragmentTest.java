/*
 * Checks the My eBooks section: listing and filtering by subject, and adding a free book from the
 * store. It also covers downloading, the per-book device limit, removing a download, and a
 * launcher shortcut that opens a downloaded book. Rows are found through LibraryTestSupport by tab
 * label and title. Many steps finish later, so the tests wait on anonymous Callable conditions
 * before asserting. Download checks reach past the screen to the file under the session's
 * downloaded-books path and the per-book count kept by SessionUtility.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My eBooks: the user's books, their subjects, downloads and the device limit. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the state freshStart sets up.
        TestSupport.freshStart();
    }

    @Test
    public void allEBooksListsTheUsersBooksAndFiltersBySubject() throws Exception {
        final HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        assertNotNull(LibraryTestSupport.row(home, "All eBooks", "Economy Notes"));
        // The free digest from the store is not in this user's library until it is added, as the
        // second test does.
        assertNull(LibraryTestSupport.row(home, "All eBooks", "Current Affairs Digest"));

        final RecyclerView subjects = (RecyclerView) LibraryTestSupport.page(home, "All eBooks").getView()
                .findViewById(R.id.book_subject_category_list);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four subject chips are expected, and the one at index 2 must read Economy.
                return subjects.getChildCount() == 4;
            }
        });
        TextView economy = (TextView) subjects.getChildAt(2).findViewById(R.id.store_category_tag_text);
        assertEquals("Economy", economy.getText().toString());
        economy.performClick();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Filtering shows as one book leaving while another stays, both in one condition,
                // so a half-updated list keeps the wait going.
                return LibraryTestSupport.row(home, "All eBooks", "Indian Polity") == null
                        && LibraryTestSupport.row(home, "All eBooks", "Economy Notes") != null;
            }
        });
    }

    @Test
    public void aSubjectOfTwoWordsListsItsBooks() throws Exception {
        // the student adds the free Current Affairs Digest on its store page and goes to the library
        TestSupport.logInAsStudent();
        // Clicks the item image near that title on the store screen, then follows the started
        // activity to the book page and its ADD button.
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "Current Affairs Digest", R.id.img_store_item);
        StoreTestSupport.waitForText(TestSupport.launch(TestSupport.nextStartedActivity()), "ADD").performClick();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A ProgressDialog is excluded because it is also an AlertDialog; the wait ends on
                // the confirmation dialog.
                return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        // The positive button leads back to the home screen, which is launched from the next
        // started intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.nextStartedActivity());

        // The two-word subject chip is found and clicked by its text.
        StoreTestSupport.waitForText(home, "Current Affairs").performClick();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LibraryTestSupport.row(home, "All eBooks", "Indian Polity") == null
                        && LibraryTestSupport.row(home, "All eBooks", "Current Affairs Digest") != null;
            }
        });
    }

    @Test
    public void aDownloadedBookIsOnTheDeviceAndOnTheDownloadedPage() throws Exception {
        final HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_button_download).performClick();
        // The second click comes while the first download is still running, so it is refused with
        // the toast checked below.
        LibraryTestSupport.row(home, "All eBooks", "Economy Notes").findViewById(R.id.library_button_download).performClick();
        assertEquals("Download in progress. Please try again after the completion.", ShadowToast.getTextOfLatestToast());

        // After LibraryTestSupport.fetchAll, the test waits for the first book's button to read
        // Remove, the label of a downloaded book.
        LibraryTestSupport.fetchAll();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Remove".equals(LibraryTestSupport.downloadLabel(home, "Indian Polity"));
            }
        });
        SessionUtility prefs = SessionUtility.getInstance(home);
        // The book is stored as base path, then the first id as a folder, then the book id with an
        // .spk extension; the count below is kept under that same book id.
        assertTrue(new File(prefs.getDownloadedBooksBasePath() + "/5c3a1f0e2b7d4e0011a1f001/5c3a1f0e2b7d4e0011b0b001.spk").isFile());
        // One recorded download of this book on this device.
        assertEquals(1, prefs.getBookDownloadCountByBookId("5c3a1f0e2b7d4e0011b0b001"));
        ((android.support.design.widget.TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tab 1 is the Downloaded page, whose list must gain the book.
                return LibraryTestSupport.row(home, "Downloaded", "Indian Polity") != null;
            }
        });
    }

    @Test
    public void aBookOnAsManyDevicesAsTheOrgAllowsIsNotDownloadedHere() throws Exception {
        // the second user has Indian Polity on two other devices
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks("second@reader.example", "secret2");

        // The allowed number of devices is already used, so the click shows the limit alert
        // instead of downloading.
        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_button_download).performClick();

        // The expected message begins with a space, so startsWith must include it.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(" You have exceeded device limit for this book. You can download this book on 2 device only."));
        // The label stays Download, since no download was started.
        assertEquals("Download", LibraryTestSupport.downloadLabel(home, "Indian Polity"));
    }

    @Test
    public void removingADownloadedBookDeletesItsFile() throws Exception {
        final HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.download(home, "Indian Polity");
        SessionUtility prefs = SessionUtility.getInstance(home);
        File spk = new File(prefs.getDownloadedBooksBasePath() + "/5c3a1f0e2b7d4e0011a1f001/5c3a1f0e2b7d4e0011b0b001.spk");

        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_button_download).performClick();
        // On a downloaded book the button opens a dialog whose neutral button removes the
        // download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Download".equals(LibraryTestSupport.downloadLabel(home, "Indian Polity"));
            }
        });
        // Removal deletes the file and sets the count for the book back to 0.
        assertFalse(spk.exists());
        assertEquals(0, prefs.getBookDownloadCountByBookId("5c3a1f0e2b7d4e0011b0b001"));
    }

    @Test
    public void aShortcutOpensTheDownloadedBookThroughTheSplashScreen() throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.download(home, "Indian Polity");

        // The more button sends broadcasts; the loop keeps the last INSTALL_SHORTCUT one and takes
        // its EXTRA_SHORTCUT_INTENT, so shortcut stays null if none was sent.
        LibraryTestSupport.row(home, "All eBooks", "Indian Polity").findViewById(R.id.library_book_more).performClick();
        Intent shortcut = null;
        for (Intent sent : shadowOf(home.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
                shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            }
        }
        TestSupport.launch(shortcut);

        // Launching the shortcut must lead on to a started reader intent with the book id and a
        // true download flag; the false default makes a missing flag fail.
        Intent reader = TestSupport.nextStartedActivity();
        assertEquals(ReflowReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("5c3a1f0e2b7d4e0011b0b001", reader.getStringExtra("BOOK_ID_EXIST"));
        assertTrue(reader.getBooleanExtra("BOOK_DOWNLOAD_FLAG", false));
    }
}
