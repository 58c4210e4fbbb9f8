/*
 * Opens the store and waits for category and item texts on the eBooks tab. It then fills in the
 * book request form at the end of that tab's list. requestABook first adds a Google account to the
 * device, because the mailed request must carry that account's email. A filled-in request shows a
 * thank-you dialog and leaves a mail for the support address. A request with an empty title shows
 * an alert and leaves no mail.
 */
package com.galridex.reader.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store home: the eBooks tab's categories, its rows of items and its book request form. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theEbooksTabListsTheCategoriesAndTheirItems() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();

        StoreTestSupport.waitForText(home, "Practice Papers");
        StoreTestSupport.waitForText(home, "All eBooks");
        StoreTestSupport.waitForText(home, "Current Affairs Digest");
    }

    /** Scrolls the eBooks tab down to its book request form and sends it with this title. */
    private void requestABook(String title) throws Exception {
        // the device's Google account gives the sender's email id
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("reader@mail.example", "com.google"));
        // The same list holds the categories, their rows and, last of all, the request form.
        RecyclerView store = (RecyclerView) StoreTestSupport.openStore().findViewById(R.id.store_home_vertical_list);
        // The adapter's count can grow between polls, so each poll scrolls to the current last
        // position and passes only once the request button's row is bound.
        TestSupport.waitUntil(() -> {
            store.scrollToPosition(store.getAdapter().getItemCount() - 1);
            return store.findViewById(R.id.request_button) != null;
        });
        ((EditText) store.findViewById(R.id.book_name)).setText(title);
        ((EditText) store.findViewById(R.id.author_or_publisher)).setText("Spectrum");
        store.findViewById(R.id.request_button).performClick();
    }

    @Test
    public void aBookRequestIsMailedToTheStore() throws Exception {
        requestABook("Modern History");

        TestSupport.waitUntil(() -> "Thanks For The Request.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // lastMailTo gives the latest mail sent to that address, or null when there is none, which
        // the empty-title test relies on.
        String mail = ReaderBackend.lastMailTo("support@reader.example");
        // The spacing around the colons must match the text as the request is written, so the
        // match is exact.
        assertTrue(mail.contains("Book Title : Modern History Author/Publisher:Spectrum"));
        assertTrue(mail.contains("reader@mail.example"));
    }

    @Test
    public void aBookRequestWithoutATitleIsNotSent() throws Exception {
        requestABook("");

        // An empty title is refused in an alert, and because lastMailTo still gives null, nothing
        // was mailed.
        assertEquals("Please enter Book Title.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ReaderBackend.lastMailTo("support@reader.example"));
    }
}
