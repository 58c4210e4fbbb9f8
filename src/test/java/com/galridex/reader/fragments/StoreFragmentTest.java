package com.galridex.reader.fragments;

import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store home: the eBooks tab's categories and its rows of items. */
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
}
