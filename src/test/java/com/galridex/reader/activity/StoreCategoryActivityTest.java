/*
 * Walks the store's category tree from the home screen: first a top category, then its Prelims
 * subcategory, then the end-level list it starts. The last check is that this list holds only the
 * Prelims items.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;

import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The category tree: a store category down to its last level, which lists its items. */
@RunWith(RobolectricTestRunner.class)
public class StoreCategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aCategoryLeadsThroughItsSubcategoriesToTheirItems() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        StoreTestSupport.tap(StoreTestSupport.waitForText(home, "Practice Papers"));
        Activity papers = TestSupport.launch(TestSupport.nextStartedActivity());

        // Waiting for the "(5)" text makes sure the subcategory list has been filled before a
        // subcategory is tapped.
        StoreTestSupport.waitForText(papers, "(5)");
        StoreTestSupport.tap(StoreTestSupport.waitForText(papers, "Prelims"));
        // The subcategory page is launched but not kept. Launching it is what starts the next
        // activity, which is checked below to be the end-level list.
        TestSupport.launch(TestSupport.nextStartedActivity());

        Intent last = TestSupport.nextStartedActivity();
        assertEquals(StoreEndLevelItemListActivity.class.getName(), last.getComponent().getClassName());
        Activity prelims = TestSupport.launch(last);
        StoreTestSupport.waitForText(prelims, "Prelims Paper 2016");
        // findText returns null when no view holds the text, so this shows that the Mains paper is
        // not listed under Prelims.
        assertNull(StoreTestSupport.findText(prelims.getWindow().getDecorView(), "Mains Paper 2016"));
    }
}
