/*
 * Checks that deleting a bookmark lasts. A fixed-format reader opens its bookmark list from the
 * toolbar, and the first of two bookmarks is removed. A second opening of the list from the same
 * reader then shows only the other one. Each list screen comes from the intent the app starts,
 * launched as the system would.
 */
package com.galridex.reader.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A book's bookmarks, opened from the fixed-format reader's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsActivityTest {

    /**
     * Runs before each test, so the backend data and the app's statics start the same whatever an
     * earlier test changed.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aBookmarkDeletedStaysGoneAfterReopening() throws Exception {
        FixedFormatReaderActivity reader = (FixedFormatReaderActivity) ReadersTestSupport.downloadAndRead("World Atlas");
        // The menu tap only asks the app to start the list; the screen itself is built from the
        // intent it started.
        shadowOf(reader).clickMenuItem(R.id.reader_bookmarks);
        AnnotationsActivity bookmarks = (AnnotationsActivity) TestSupport.launch(ReadersTestSupport.nextStarted(AnnotationsActivity.class));
        assertEquals("World Atlas", bookmarks.getSupportActionBar().getTitle());
        RecyclerView rows = waitForRows(bookmarks, 2);
        assertEquals("India: Physical", ((TextView) rows.getChildAt(0).findViewById(R.id.annotation_text)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.annotation_delete_btn).performClick();
        // Waits for the toast rather than for a row count, so the list is left only after the app
        // has reported the removal.
        TestSupport.waitUntil(() -> "Bookmark removed.".equals(ShadowToast.getTextOfLatestToast()));
        ReadersTestSupport.leave(bookmarks);

        shadowOf(reader).clickMenuItem(R.id.reader_bookmarks);
        // A fresh list screen is built, so the single row must come from the stored bookmarks: the
        // one that was second before the deletion.
        rows = waitForRows((AnnotationsActivity) TestSupport.launch(ReadersTestSupport.nextStarted(AnnotationsActivity.class)), 1);
        assertEquals("The World", ((TextView) rows.getChildAt(0).findViewById(R.id.annotation_text)).getText().toString());
    }

    /**
     * Looks the list up again on every poll, since it may not be laid out yet. The one-element
     * array carries the list out of the lambda. It returns once exactly count rows exist; any
     * other count keeps it waiting until the 20 s timeout fails it.
     */
    private static RecyclerView waitForRows(final AnnotationsActivity bookmarks, final int count) throws Exception {
        final RecyclerView[] rows = new RecyclerView[1];
        TestSupport.waitUntil(() -> {
            rows[0] = (RecyclerView) bookmarks.findViewById(R.id.store_items_list);
            return rows[0] != null && rows[0].getChildCount() == count;
        });
        return rows[0];
    }
}
