/*
 * Opens links from outside the app once it is running, and checks which screen each link starts
 * and one value handed to it. setUp calls StoreTestSupport.allowBranch and starts the app before
 * any link is opened. Store item pages receive the link itself as the intent's data, while lists,
 * the reader and home tabs receive extras. Video and course links are checked instead by text on
 * the page they open.
 */
package com.galridex.reader.activity;

import android.content.Intent;

import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Links to the organisation's site, opened from outside the app, lead to the screens they name. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityDeepLinksTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        StoreTestSupport.allowBranch();
        TestSupport.startApp();
    }

    /** Opens the link and checks the screen it leads to, and one extra of it. */
    private static void opens(String url, Class<?> screen, String extra, String value) throws Exception {
        // openLink hands the URL to the app; the next started intent is the screen the link was
        // routed to.
        StoreTestSupport.openLink(url);
        Intent next = TestSupport.nextStartedActivity();
        // The URL is the assertion message, so a failure names the link that went wrong.
        assertEquals(url, screen.getName(), next.getComponent().getClassName());
        // With no extra named, the intent's data string is compared; otherwise the extra is turned
        // into text with String.valueOf, so a boolean true compares equal to "true".
        assertEquals(url, value, extra == null ? next.getDataString() : String.valueOf(next.getExtras().get(extra)));
    }

    @Test
    public void siteLinksOpenTheStorePagesAndSectionsTheyName() throws Exception {
        opens("https://dhyeyaias/store/eBooks/description/indian-polity", StoreBookDetailActivity.class,
                null, "https://dhyeyaias/store/eBooks/description/indian-polity");
        // An http link is routed the same way as an https one.
        opens("http://dhyeyaias/store/assessments/description/prelims-mock-test-1", StoreAssessmentDetailActivity.class,
                null, "http://dhyeyaias/store/assessments/description/prelims-mock-test-1");
        opens("https://dhyeyaias/store/packages/description/prelims-combo", StorePackageDetailActivity.class,
                null, "https://dhyeyaias/store/packages/description/prelims-combo");
        // The category in the path, decoded from General%20Studies, becomes the filter value in
        // the QUERY_DATA JSON; sortBy does not appear in it.
        opens("learn://dhyeyaias/store/content/eBooks/General%20Studies?sortBy=lowprice", StoreEndLevelItemListActivity.class,
                "QUERY_DATA", "{\"galridex:resource.galridex:filter1\":\"General Studies\"}");
        // A read link opens the reader on the book's sample, with IS_SAMPLE set to true.
        opens("https://dhyeyaias/store/eBooks/read/indian-polity", ReflowReaderActivity.class, "IS_SAMPLE", "true");
        opens("https://dhyeyaias/static/offers", HomeScreenActivity.class, "GO_TO_TAB", "Offers");
        opens("https://dhyeyaias/library/books", HomeScreenActivity.class, "GO_TO_TAB", "My eBooks");
        opens("https://dhyeyaias/static/news", HomeScreenActivity.class, "GO_TO_TAB", "News Update");
        // A news link carrying its page URL, title, regex and date in the query opens the news
        // detail screen online, so IS_OFFLINE is false.
        opens("https://dhyeyaias/static/news/description?page_url=https%3A%2F%2Fcontent.example%2Fnews%2F1&title=Budget"
                + "&clean_regex=%5Cs%2B&pub_date=2025-02-01", NewsDetailActivity.class, "IS_OFFLINE", "false");
    }

    @Test
    public void videoAndCourseLinksOpenTheirPages() throws Exception {
        // These pages are checked by their description text, so the wait also covers the page's
        // data arriving.
        StoreTestSupport.waitForText(StoreTestSupport.openLink("https://dhyeyaias/store/videos/description/budget-explained"),
                "The Union Budget explained in fifteen minutes.");
        StoreTestSupport.waitForText(StoreTestSupport.openLink("https://dhyeyaias/store/courses/description/foundation-course"),
                "A guided course with lectures, readings and tests for beginners.");
    }
}
