/*
 * Adds a free book through the store's cart code and checks the dialog that follows. addFreeBook
 * starts the app, adds the book, and waits for the answer's alert dialog. For a logged-in student
 * that dialog offers the Library, and its positive button leads to a home screen listing the book
 * under All eBooks. For a logged-out user it asks the user to log in or sign up, and its neutral
 * button leads to the login screen.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A free item goes from the store's cart code straight to the library. */
@RunWith(RobolectricTestRunner.class)
public class AddProductToLibraryTest {

    /**
     * The id of the item that both tests add as a free book.
     */
    private static final String FREE_BOOK = "5c3a1f0e2b7d4e0011b0b003";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    private AlertDialog addFreeBook() throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        PaymentsTestSupport.addToCart(home, Utility.ITEM_TYPE_BOOK, FREE_BOOK);
        // the answer's dialog, not the progress dialog shown while the book is added
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aFreeBookJoinsTheLibraryAndTheDialogLeadsThere() throws Exception {
        // The login must come before the book is added, because the dialog shown depends on the
        // session at that moment.
        TestSupport.logInAsStudent();
        AlertDialog dialog = addFreeBook();

        assertEquals("Purchase successful. Book has been added to your Library. Would you like to go to your Library now?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts an activity, which must be launched before its library rows
        // can be read.
        final HomeScreenActivity library = (HomeScreenActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        TestSupport.waitUntil(() -> LibraryTestSupport.row(library, "All eBooks", "Current Affairs Digest") != null);
    }

    @Test
    public void aLoggedOutUserIsAskedToLogInOrSignUp() throws Exception {
        AlertDialog dialog = addFreeBook();

        assertEquals("Add Book To Library", shadowOf(dialog).getTitle().toString());
        assertEquals("SIGN UP", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Of the three buttons, negative is SIGN UP and neutral leads to the login screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(LoginScreenActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }
}
