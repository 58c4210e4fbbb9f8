/*
 * Opens a downloaded fixed-format book, then its page resources through the reader's menu, and
 * checks the list the resources screen builds from the backend. The resources intent carries the
 * id of the section shown, so the reader's pager must have its adapter before the menu is used.
 * The test then filters by the type spinner, checks that a video row differs from a link row, and
 * follows the video's thumbnail to the secondary web view with the video's address.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The resources of the page shown, opened from the fixed-format reader's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void thePageResourcesAreListedAndAVideoOpens() throws Exception {
        final FixedFormatReaderActivity reader = (FixedFormatReaderActivity) ReadersTestSupport.downloadAndRead("World Atlas");
        // Once the pager has an adapter a page is on screen, and that page's section id is what
        // the resources intent carries.
        TestSupport.waitUntil(() -> ((android.support.v4.view.ViewPager) reader.findViewById(R.id.ffViewPager)).getAdapter() != null);
        shadowOf(reader).clickMenuItem(R.id.reader_resources);
        Intent opened = ReadersTestSupport.nextStarted(ResourcesActivity.class);
        assertEquals("5c3a1f0e2b7d4e0011b0b004d0c00001", opened.getStringExtra("SECTION_ID"));
        final ResourcesActivity resources = (ResourcesActivity) TestSupport.launch(opened);

        final RecyclerView list = (RecyclerView) resources.findViewById(R.id.resource_list);
        // The list fills from the backend after launch; two rows is the full, unfiltered set for
        // this page.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("The Himalayas from above", ((TextView) list.getChildAt(0).findViewById(R.id.resource_list_item_title)).getText().toString());
        assertEquals("https://editorial.example/rivers-of-india", ((TextView) list.getChildAt(1).findViewById(R.id.resource_list_item_url)).getText().toString());

        // the type picked in the spinner filters the list, and a row shown as a link before shows a video's thumbnail after
        Spinner type = (Spinner) resources.findViewById(R.id.reader_resource_type_filter);
        // Position 1 of the spinner keeps only the link resource, and position 0 keeps only the
        // video, each leaving one row at index 0.
        type.setSelection(1);
        TestSupport.waitUntil(() -> list.getChildCount() == 1
                && "https://editorial.example/rivers-of-india".equals(((TextView) list.getChildAt(0).findViewById(R.id.resource_list_item_url)).getText().toString()));
        type.setSelection(0);
        TestSupport.waitUntil(() -> list.getChildCount() == 1
                && "The Himalayas from above".equals(((TextView) list.getChildAt(0).findViewById(R.id.resource_list_item_title)).getText().toString()));
        // After filtering to videos, the row at index 0 shows its thumbnail and hides the URL
        // text, unlike the link row that stood at index 1 before.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.resource_list_item_image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.resource_list_item_url).getVisibility());

        // The thumbnail does not play the video here; it starts the secondary web view with the
        // video's watch URL in url_extra.
        list.getChildAt(0).findViewById(R.id.resource_list_item_image).performClick();
        assertEquals("https://www.youtube.com/watch?v=Hm4l4y4s001",
                ReadersTestSupport.nextStarted(SecondaryWebViewActivity.class).getStringExtra("url_extra"));
    }
}
