/*
 * Opens the full "All eBooks" list from the store's view-more button and waits for its first page
 * of 12 items. It then checks paging, sorting by highest price and filtering through the filter
 * screen. The activity and its RecyclerView are kept in fields so the helpers can poll the adapter
 * count and read the top row's title after each change.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A store row's full list: paged, sorted, and filtered through the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreEndLevelItemListActivityTest {

    private StoreEndLevelItemListActivity list;
    private RecyclerView items;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        StoreTestSupport.tapNear(StoreTestSupport.openStore(), "All eBooks", R.id.store_category_view_more_btn);
        list = (StoreEndLevelItemListActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        items = (RecyclerView) list.findViewById(R.id.items_recycler_view);
        waitForItems(12);
    }

    /**
     * Both conditions must hold: the exact count and a hidden progress bar. A count reached while
     * loading is still in progress is not taken as final.
     */
    private void waitForItems(int count) throws Exception {
        TestSupport.waitUntil(() -> items.getAdapter().getItemCount() == count && !list.findViewById(R.id.store_progress_bar).isShown());
    }

    private String firstTitle() {
        // Scrolls to the top and idles the main looper so position 0 is laid out before
        // findViewByPosition reads it.
        items.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) items.getLayoutManager().findViewByPosition(0).findViewById(R.id.store_item_title)).getText().toString();
    }

    @Test
    public void theListPagesOnAndSortsByPriceHighestFirst() throws Exception {
        // Position 11 is the last of the 12 loaded items. The count then rising from 12 to 13
        // shows that another page was fetched.
        items.scrollToPosition(11);
        waitForItems(13);

        // the sort menu's "price high to low", as a tap in the popup that the sort button opens
        PopupMenu sortMenu = new PopupMenu(list, list.findViewById(R.id.sort_by_btn));
        sortMenu.inflate(R.menu.sort_by_popup_menu);
        list.onMenuItemClick(sortMenu.getMenu().findItem(R.id.price_htl));
        // After sorting, the list holds 12 items again, so the item that was paged in is not kept
        // on top of the first page.
        waitForItems(12);
        assertEquals("World Atlas", firstTitle());
    }

    @Test
    public void aFilterChosenOnTheFilterScreenNarrowsTheList() throws Exception {
        list.findViewById(R.id.filter_btn).performClick();
        // The filter screen is started for a result, so its intent comes from
        // getNextStartedActivityForResult and not from nextStartedActivity.
        Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity filters = TestSupport.launch(filterIntent);
        filters.findViewById(R.id.author_label).performClick();
        // The author label carries the author's item count in brackets, so the full text, count
        // included, is waited for and tapped.
        StoreTestSupport.tap(StoreTestSupport.waitForText(filters, "M. Laxmikanth (1)"));
        filters.findViewById(R.id.apply_filter_button).performClick();

        // The filter screen's result code and intent are passed back to the list by hand with
        // receiveResult, which delivers them as onActivityResult would.
        shadowOf(list).receiveResult(filterIntent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        waitForItems(1);
        assertEquals("Indian Polity", firstTitle());
    }
}
