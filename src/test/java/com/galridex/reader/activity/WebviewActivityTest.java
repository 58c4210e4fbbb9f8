/*
 * Covers WebviewActivity in three uses. A course article's next button starts the video player for
 * the following item. A course activity page is loaded with a learner's saved answers and saves
 * new ones through the page's JavaScript interface. The terms page reached from sign-up is checked
 * for its title, the HTML served at its URL and its back handling. The two course tests log in
 * with different accounts, and the activity test uses the second account, whose saved answers it
 * expects.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages: a titled page (the terms of use, from sign-up) and a course's article and activity pages. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void anArticleShowsItsTextAndNextOpensTheNextItem() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD), "Foundation Course");
        WebviewActivity article = (WebviewActivity) CourseTestSupport.openItem(toc, "Getting started");
        // CourseTestSupport.page gives the page's content as a string, checked here for a phrase
        // from the article.
        assertTrue(CourseTestSupport.page((WebView) article.findViewById(R.id.webview)).contains("walks through the Constitution"));

        // CourseTestSupport.tap returns the intent the click started. The item after the article
        // is the preamble video, so the player is expected.
        Intent next = CourseTestSupport.tap(article.findViewById(R.id.next_item_label));
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c001-preamble", next.getStringExtra("ITEM_ID"));
    }

    @Test
    public void anActivityShowsItsSavedAnswersAndKeepsNewOnes() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(CourseTestSupport.SECOND_EMAIL, CourseTestSupport.SECOND_PASSWORD), "Foundation Course");
        WebviewActivity activity = (WebviewActivity) CourseTestSupport.openItem(toc, "Your notes");
        WebView page = (WebView) activity.findViewById(R.id.webview);
        assertTrue(CourseTestSupport.page(page).contains("<textarea name=\"why\">"));
        // The saved answers reach the page through a javascript: URL that calls loadActivityData
        // with a JSON string. Only its start is checked, which has "right" set to Equality.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:loadActivityData('{\"right\":\"Equality\""));

        Object js = shadowOf(page).getJavascriptInterface("JsInterface");
        // The interface is fetched by its registered name and submitFormData is called by
        // reflection, with the form's JSON and the item id, just as the page's script would call
        // it.
        js.getClass().getMethod("submitFormData", String.class, String.class)
                .invoke(js, "{\"right\":\"Liberty\",\"why\":\"Free speech.\"}", "c001-notes");
        // Waits for the success toast, then reads the server's copy of the item to confirm that
        // "right" now holds Liberty.
        TestSupport.waitUntil(() -> "Data saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Liberty", CourseTestSupport.serverItem("c001-notes").getJSONObject("activityData").getString("right"));
        CourseTestSupport.leaveItem();
    }

    @Test
    public void theTermsPageOpensWithItsTitleAndBackCloses() throws Exception {
        TestSupport.startApp();
        Activity signUp = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), UserSignUpActivity.class)
                .putExtra("IS_CART_READY", "false"));
        TextView terms = (TextView) signUp.findViewById(R.id.terms_of_use);
        ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class)[0].onClick(terms);

        WebviewActivity page = (WebviewActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("Terms of use", page.getSupportActionBar().getTitle());
        // The shadow WebView records the URL it was asked to load.
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // what the web view fetches
        ServiceResponse served = ApiClient.doGetRequestFromUrl(url, new HashMap<String, String>());
        assertEquals(200, served.getStatusCode());
        assertTrue(served.getResponse().contains("<h1>Terms of use</h1>"));

        page.onBackPressed();
        // Back on this page finishes the activity instead of staying on it.
        assertTrue(page.isFinishing());
    }
}
