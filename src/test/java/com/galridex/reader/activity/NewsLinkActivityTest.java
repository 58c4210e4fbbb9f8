/*
 * Robolectric test that follows a link inside a news article. It waits for the article HTML, picks
 * the "View this page in browser" anchor with Jsoup and hands its href to the web view's client as
 * a tap would. It then launches the NewsLinkActivity that was started and checks its title and
 * loaded URL.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A link tapped in a news article opens in the news browser. */
@RunWith(RobolectricTestRunner.class)
public class NewsLinkActivityTest {

    @Before
    public void setUp() throws Exception {
        NewsTestSupport.freshStart();
    }

    @Test
    public void theArticlesBrowserLinkOpensThePageInTheNewsBrowser() throws Exception {
        NewsDetailActivity detail = NewsTestSupport.openArticle(NewsTestSupport.openSection("News Update"), 1, 0);
        WebView webView = (WebView) detail.findViewById(R.id.news_detail_webview);
        final ShadowWebView web = shadowOf(webView);
        // The anchor can be read only after the article HTML reaches the web view.
        TestSupport.waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);

        // the page's "View this page in browser" link, tapped as the web view would report it
        String href = Jsoup.parse(web.getLastLoadDataWithBaseURL().data).select("a:contains(View this page)").attr("href");
        // The shadow never follows links itself, so the client's shouldOverrideUrlLoading is
        // called directly; the client answers by starting the news browser.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, href);
        Intent next = TestSupport.nextStartedActivity();
        NewsLinkActivity link = (NewsLinkActivity) TestSupport.launch(next);

        // The anchor points at the article's own link.
        assertEquals("https://news.example/readerapi/rss/current-affairs/monsoon-session-opens", href);
        assertEquals("Monsoon session of Parliament opens", link.getSupportActionBar().getTitle());
        // The news browser loads exactly the tapped href.
        assertEquals(href, shadowOf((WebView) link.findViewById(R.id.news_link_webview)).getLastLoadedUrl());
    }
}
