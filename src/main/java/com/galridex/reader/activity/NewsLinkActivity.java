package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.Utility;

/**
 * In-app browser for a link tapped inside a news article, including the article's own "View this
 * page in browser" link. The page opens as it is on the web and further links stay in this screen.
 * The title, clean regex and publication date of the article it came from are kept so the link can
 * be shared as a news item, the same way NewsDetailActivity shares.
 */
public class NewsLinkActivity extends AppCompatActivity {

	private WebView webview;
	private ProgressBar mProgressBar;
	private String pageUrl;
	private String pageTitle;
	private String mCleanregex = "";
	private String pubDate = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_link);

		// Extras as put by NewsDetailActivity's web view client; the link itself is the data uri.
		Intent in = getIntent();
		pageUrl = in.getDataString();
		pageTitle = in.getStringExtra("title");
		mCleanregex = in.getStringExtra("cleanRegex");
		pubDate = in.getStringExtra("pubDate");

		getSupportActionBar().setTitle(pageTitle);
		getSupportActionBar().setSubtitle(Uri.parse(pageUrl).getHost());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mProgressBar = (ProgressBar) findViewById(R.id.news_link_progress_bar);
		webview = (WebView) findViewById(R.id.news_link_webview);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);
		webview.setWebViewClient(new NewsLinkWebViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		webview.loadUrl(pageUrl);

		Tracker t = ((ApplicationLevel) getApplication()).getTracker();
		t.setScreenName("News Link Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(this)) {
			Localytics.tagScreen("News Link Screen");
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

	/**
	 * Keeps every link in this web view and shows the spinner while a page loads.
	 */
	private class NewsLinkWebViewClient extends WebViewClient {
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

	/**
	 * Share goes through Branch, so like NewsDetailActivity's share footer it is offered only when
	 * Localytics is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Utility.isLocalyticsEnabled(this)) {
			getMenuInflater().inflate(R.menu.news_link, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.news_link_share:
			if (Utility.isInternetConnected(this)) {
				BranchUtil util = new BranchUtil();
				util.shareNewsLinkUpdated(this, pageUrl, pageTitle, mCleanregex, pubDate, "other", "news");
			} else {
				Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
