/*
 * Turns on the organisation's storeCourses field and then opens a course from the store home. It
 * checks the course page's last item, its description and the price shown on its buy button.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.widget.Button;

import com.galridex.learn.reader.R;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;

/** A course's page in the store of an organisation that sells courses. */
@RunWith(RobolectricTestRunner.class)
public class StoreCourseDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // Set in setUp after freshStart, so the field is already on when each test opens the
        // store.
        ReaderBackend.setOrgField("storeCourses", "true");
    }

    @Test
    public void theCoursePageShowsItsPriceAndItsItems() throws Exception {
        HomeScreenActivity home = StoreTestSupport.openStore();
        StoreTestSupport.tap(StoreTestSupport.waitForText(home, "Foundation Course"));
        Activity course = null;
        // Launches each started activity in turn until one is the course page. On the first check
        // course is null, which instanceof treats as false, so the loop body always runs at least
        // once.
        while (!(course instanceof StoreCourseDetailActivity)) {
            // the store guide opens over the store on the first start
            course = TestSupport.launch(TestSupport.nextStartedActivity());
        }

        StoreTestSupport.waitForText(course, "Final quiz");
        StoreTestSupport.waitForText(course, "A guided course with lectures, readings and tests for beginners.");
        // The button label carries the currency sign and the price with no space and no thousands
        // separator.
        assertEquals("BUY ₹1500", ((Button) course.findViewById(R.id.course_buy_button)).getText().toString());
    }
}
