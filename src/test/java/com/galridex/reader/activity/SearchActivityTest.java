/*
 * Opens the store's search screen from the home screen's menu in setUp, then types words into it
 * and fires the keyboard's search action, checking the results shown on screen. The search box is
 * found by searching the views under its id for the first EditText, so the id may name the
 * EditText itself or a group holding it.
 */
package com.galridex.reader.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Searching the store from its search icon. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        HomeScreenActivity home = StoreTestSupport.openStore();
        shadowOf(home).clickMenuItem(R.id.store_search);
        search = (SearchActivity) TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** Types the words into the search box and presses its keyboard's search key. */
    private void searchFor(String words) {
        // The id may not name the EditText itself, so editText searches beneath it.
        EditText box = editText(search.findViewById(R.id.searchbox));
        box.setText(words);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Depth-first search that tries a group's children in order before the view itself, so the
     * first EditText found wins; a view that is neither a group nor an EditText gives null.
     */
    private static EditText editText(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    @Test
    public void aWordFindsTheItemsThatHoldIt() throws Exception {
        searchFor("polity");

        StoreTestSupport.waitForText(search, "Indian Polity");
        // An item without the word must not be listed; findText returning null means no view under
        // the window shows that text.
        assertNull(StoreTestSupport.findText(search.getWindow().getDecorView(), "Economy Notes"));
    }

    @Test
    public void aWordWithNoMatchSaysSo() throws Exception {
        searchFor("zoology");

        // A search with no match is reported as a message on screen, not only as an empty list.
        StoreTestSupport.waitForText(search, "No result found.");
    }
}
