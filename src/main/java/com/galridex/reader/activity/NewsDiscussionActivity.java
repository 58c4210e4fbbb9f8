package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

/**
 * Discussion of one news article, opened from the comment button of a news row with the extras
 * page_url and page_title. The article's own web page is opened at its comments section
 * (the "#comments" anchor), where readers read and post comments; the page's links and forms stay
 * in this screen.
 */
public class NewsDiscussionActivity extends AppCompatActivity {

	private WebView webview;
	private ProgressBar mProgressBar;
	private String pageUrl;
	private String pageTitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_discussion);

		Intent in = getIntent();
		pageUrl = in.getStringExtra("page_url");
		pageTitle = in.getStringExtra("page_title");

		getSupportActionBar().setTitle(pageTitle);
		getSupportActionBar().setSubtitle("Discussion");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mProgressBar = (ProgressBar) findViewById(R.id.news_discussion_progress_bar);
		webview = (WebView) findViewById(R.id.news_discussion_webview);

		// Comment forms need scripts and DOM storage.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.setWebViewClient(new DiscussionWebViewClient());
		webview.setWebChromeClient(new WebChromeClient());

		// Any fragment of the article link is replaced, e.g. ".../story#top" becomes
		// ".../story#comments".
		String discussionUrl = Uri.parse(pageUrl.trim()).buildUpon().fragment("comments").build().toString();
		webview.loadUrl(discussionUrl);

		Tracker t = ((ApplicationLevel) getApplication()).getTracker();
		t.setScreenName("News Discussion Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(this)) {
			Localytics.tagScreen("News Discussion Screen");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the discussion's links in this web view and shows the spinner while a page loads.
	 */
	private class DiscussionWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
