/*
 * Robolectric tests of the news article screen, each opening a fresh News Update section and
 * reaching NewsDetailActivity through NewsTestSupport. They check the HTML handed to the web view
 * and the night mode menu. They cover the audio player for a reachable stream and for one whose
 * preparation never finishes. They also cover the share footer, which shows one button for each
 * installed sharing app.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a news article. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resets app and news feed state, so every test opens the same section.
        NewsTestSupport.freshStart();
    }

    @Test
    public void theArticleShowsItsStoryWithTheNewsScriptAndTogglesNightMode() throws Exception {
        NewsDetailActivity detail = NewsTestSupport.openArticle(NewsTestSupport.openSection("News Update"), 1, 0);
        final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.news_detail_webview));
        // The article HTML is built before it reaches the web view, so the test waits until
        // loadDataWithBaseURL has been recorded.
        TestSupport.waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);

        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Both Houses of Parliament met on Monday"));
        assertFalse(page.contains("About us")); // the feed's rssDescDomPath keeps the story alone
        // The page must carry the night mode script, because the menu item only calls it.
        assertTrue(page.contains("function toggleNightMode()"));
        shadowOf(detail).clickMenuItem(R.id.night_mode);
        // Night mode runs as a javascript: URL, which the shadow records as the last loaded URL.
        assertEquals("javascript: toggleNightMode();", web.getLastLoadedUrl());
    }

    @Test
    public void anAudioItemGetsThePlayer() throws Exception {
        // the device's media engine knows the episode (Robolectric plays nothing itself)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://editorial.example/readerapi/rss/editorials/weekly-podcast.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The audio item is reached from the section's third tab, index 2.
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        NewsDetailActivity detail = NewsTestSupport.openArticle(home, 2, 1);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.audio_player).getVisibility());
        // The play button is enabled only once the player has prepared; with a preparation delay
        // of 0 that happens on the next pass of the main looper.
        TestSupport.waitUntil(() -> detail.findViewById(R.id.play_pause_btn).isEnabled());
    }

    /**
     * A preparation delay of -1 makes the shadow player never finish preparing.
     */
    @Test
    public void anAudioItemWhoseStreamCannotBeReachedOffersNoPlay() throws Exception {
        // the network is down, so the player's preparation never completes
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://editorial.example/readerapi/rss/editorials/weekly-podcast.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, -1));
        HomeScreenActivity home = NewsTestSupport.openSection("News Update");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        NewsDetailActivity detail = NewsTestSupport.openArticle(home, 2, 1);

        // Checked without waiting, since preparation never completes and the button would stay
        // disabled however long the test waited.
        assertFalse(detail.findViewById(R.id.play_pause_btn).isEnabled());
    }

    @Test
    public void theShareFooterOffersTheInstalledAppsAndEachGetsTheLink() throws Exception {
        // Only installed packages get a footer button, so exactly two buttons appear.
        for (String app : new String[] {"com.whatsapp", "com.ideashower.readitlater.pro"}) { // on the device
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // Lets the short link request go through, so the com.whatsapp button gets its link later
        // in the test.
        StoreTestSupport.allowBranch();
        NewsDetailActivity detail = NewsTestSupport.openArticle(NewsTestSupport.openSection("News Update"), 1, 0);
        // The com.whatsapp package takes the first button, tagged "whats_app".
        assertEquals("whats_app", detail.findViewById(R.id.buttonOne).getTag());
        // With two apps installed the third button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.buttonThree).getVisibility());
        // The second button belongs to the other installed package.
        detail.findViewById(R.id.buttonTwo).performClick();

        Intent send = TestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.ideashower.readitlater.pro", send.getPackage());
        // Without a short link, the shared text is the article's plain link.
        assertEquals("https://news.example/readerapi/rss/current-affairs/monsoon-session-opens", send.getStringExtra(Intent.EXTRA_TEXT));

        // WhatsApp gets the article's Branch link
        StoreTestSupport.waitForBranch();
        // After waitForBranch, the first button shares the generated reader.app.link URL instead
        // of the article link.
        detail.findViewById(R.id.buttonOne).performClick();
        send = TestSupport.nextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://reader.app.link/"));
    }
}
