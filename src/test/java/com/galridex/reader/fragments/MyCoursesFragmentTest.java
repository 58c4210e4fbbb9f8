package com.galridex.reader.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My Courses: the user's courses with their validity; an expired one does not open. */
@RunWith(RobolectricTestRunner.class)
public class MyCoursesFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void listsTheCoursesWithTheirValidityAndOpensAValidOne() throws Exception {
        HomeScreenActivity home = CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
        View list = home.findViewById(R.id.course_items_list);
        View foundation = CourseTestSupport.row(list, R.id.course_item_title, "Foundation Course");
        // the cover, from learn.galridex.com
        ImageView cover = (ImageView) foundation.findViewById(R.id.course_item_thumnail);
        TestSupport.waitUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 160);
        assertEquals("Valid till 31-12-2030", ((TextView) foundation.findViewById(R.id.course_item_subject)).getText().toString());
        View expired = CourseTestSupport.row(list, R.id.course_item_title, "Crash Course 2025");
        assertEquals("Expired", ((TextView) expired.findViewById(R.id.course_item_subject)).getText().toString());

        CourseTestSupport.forgetStartedScreens();
        expired.performClick();
        assertEquals("This Course has Expired.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertEquals(CourseTocActivity.class.getName(), CourseTestSupport.tap(foundation).getComponent().getClassName());
    }
}
