/*
 * Shows one RSS item, which arrives as a serialized extra, in a WebView. For a live item, a
 * background task fetches the page with Jsoup, trims it to the item's selector and cleans it
 * against a whitelist. It then wraps the result with the bundled CSS and scripts. For an offline
 * item, a saved file is read and loaded directly, or wrapped the same way. A link ending in .mp3
 * also gets a streaming player whose seek bar a Handler refreshes once a second. stateFlag records
 * whether the article is stored: a double tap or the menu saves it through the news DB helper, or
 * deletes it, and the menu items follow that flag.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.NewsFragment;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * The activity registers itself with MediaPlayer, so buffering and completion callbacks arrive
 * here on the main thread.
 */
public class NewsDetailActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {

	/**
	 * The player button and seek bar are assigned only in the .mp3 branch of onCreate, and stay
	 * null otherwise; the code touches them only where mediaPlayer is also non-null.
	 */
	ImageButton buttonPlayPause;
	SeekBar seekBarProgress;
	private LoadPageUrl mLoadPageUrl;
	private ProgressBar mProgressBar;
	WebView webview;
	/**
	 * Holds the latest save task; each new save first cancels the previous one, and onDestroy
	 * cancels it.
	 */
	private SaveNewsInDb mSaveNewsTask;
	private Toolbar mToolbar;
	String pageTitle;
	String pageUrl;
	/**
	 * Starts as the item's offline URI and is replaced by createOfflineUri once the article is
	 * found in, or saved to, the DB; deleteNews reads the record id back out of its last path
	 * segment.
	 */
	String pageOfflineUri;
	private boolean isOffline = false;
	/**
	 * Passed to Jsoup select as a CSS selector; an empty value means the whole document is kept.
	 */
	private String mCleanregex = "";

	private MediaPlayer mediaPlayer;
	/**
	 * Set only in onPrepared; it stays 0 until then, so earlier buffering updates give a secondary
	 * progress of 0.
	 */
	private int mediaFileLengthInMilliseconds;
	private final Handler handler = new Handler();
	/**
	 * True while the article is stored offline; it picks save or delete on a double tap, and swaps
	 * download for delete in the menu.
	 */
	private boolean stateFlag = false;

	private String mFileName;
	private LoadOfflineNews mLoadOfflineNews;
	private ProgressDialog mProgressDialog;
	/**
	 * Tracks only the native toolbar and footer colours for night mode; the page keeps its own
	 * state through toggleNightMode().
	 */
	private boolean news_bg_flag = false;

	private LinearLayout mShareContainer;
	private ImageButton mButtonOne, mButtonTwo, mButtonThree, mButtonFour;
	private View mGradientView;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		mGradientView = (View) findViewById(R.id.gradient);

		mShareContainer = (LinearLayout) findViewById(R.id.share_footer);
		mButtonOne = (ImageButton) findViewById(R.id.buttonOne);
		mButtonTwo = (ImageButton) findViewById(R.id.buttonTwo);
		mButtonThree = (ImageButton) findViewById(R.id.buttonThree);
		mButtonFour = (ImageButton) findViewById(R.id.buttonFour);

		if (Utility.isLocalyticsEnabled(this)) {
			mShareContainer.setVisibility(View.VISIBLE);
			mGradientView.setVisibility(View.VISIBLE);
			findIntents();
		} else {
			mShareContainer.setVisibility(View.GONE);
			mGradientView.setVisibility(View.GONE);
		}

		final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
		if (Utility.isInternetConnected(this) && Utility.isAdOnNews(this)) {

			AdRequest request = new AdRequest.Builder()
					.addTestDevice("B2F6EFE303420515A9D899113A43FF30").build();

			adView.loadAd(request);
		} else {
			adView.setVisibility(View.GONE);
		}
		Intent in = getIntent();
		// The launching intent must carry an RSSItem under ITEM, because the getters below
		// dereference it unconditionally.
		item = (RSSItem) in.getSerializableExtra("ITEM");
		pageTitle = item.getTitle();
		pageUrl = item.getLink();
		pageOfflineUri = item.getOfflineUri();
		mCleanregex = item.getCleanRegex();
		pubDate = item.getPubdate();
		// A missing IS_OFFLINE extra defaults to false, which selects the live fetch further down.
		isOffline = in.getBooleanExtra("IS_OFFLINE", false);

		getSupportActionBar().setTitle(pageTitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		webview = (WebView) findViewById(R.id.news_detail_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.rss_progress_bar);
		mProgressBar.setVisibility(View.GONE);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);
		if (Build.VERSION.SDK_INT >= 19) {
		}

		webview.setWebViewClient(new DisPlayWebPageActivityClient());
		webview.setWebChromeClient(new WebChromeClient());

		// The suffix test is case sensitive, so only links ending in lowercase ".mp3" get the
		// audio player.
		if (pageUrl.endsWith(".mp3")) {
			findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
			buttonPlayPause = (ImageButton) findViewById(R.id.play_pause_btn);
			seekBarProgress = (SeekBar) findViewById(R.id.player_seekbar);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			// Play is offered only once the stream is prepared; start() on an unprepared player throws.
			buttonPlayPause.setEnabled(false);
			// Offline items never receive a data source, so the play button stays disabled and
			// nothing streams.
			if (!isOffline) {
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						buttonPlayPause.setEnabled(true);
						mp.start();
						buttonPlayPause.setImageResource(R.drawable.pause);
						mediaFileLengthInMilliseconds = mp.getDuration();
						seekBarProgress.setMax(mediaFileLengthInMilliseconds);
						seekBarProgress.setProgress(0);
						primarySeekBarProgressUpdater();
					}
				});
				try {
					// prepareAsync returns at once and playback starts in onPrepared; a failure
					// here is only logged, which leaves the button disabled.
					mediaPlayer.setDataSource(pageUrl);
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			buttonPlayPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					/** ImageButton onClick event handler. Method which start/pause mediaplayer playing*/
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						buttonPlayPause.setImageResource(R.drawable.pause);
						primarySeekBarProgressUpdater();
					} else {
						mediaPlayer.pause();
						buttonPlayPause.setImageResource(R.drawable.play);
					}

				}
			});
			primarySeekBarProgressUpdater();
		}

		if (isOffline) {
			try {
				// A file that contains "<html>" is a complete page and is loaded by its URI.
				// Anything else is treated as a body fragment and passed to LoadOfflineNews, which
				// adds the head. A read failure is only logged and leaves the WebView empty.
				String html = Utility.getStringFromFile(new URI(pageOfflineUri));
				if (html.contains("<html>")) {
					GalridexLogger.info("OLD OFFLINE NEWS", pageOfflineUri);
					webview.loadUrl(pageOfflineUri);
				} else {
					GalridexLogger.info("NEW OFFLINE NEWS", pageOfflineUri);
					if (mLoadOfflineNews != null) {
						mLoadOfflineNews.cancel(true);
					}
					mLoadOfflineNews = new LoadOfflineNews();
					mLoadOfflineNews.execute(html);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mLoadPageUrl = new LoadPageUrl();
			mLoadPageUrl.execute(pageUrl);
		}

		// The detector sees every touch on the WebView. Only a double tap consumes it; onDown
		// returns false, so scrolling and link taps still reach the WebView.
		mListener = new GestureDetector(getApplicationContext(), new GestureListener());
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mListener.onTouchEvent(event);
			}
		});

		mButtonOne.setOnClickListener(mFooterOnClickListener);
		mButtonTwo.setOnClickListener(mFooterOnClickListener);
		mButtonThree.setOnClickListener(mFooterOnClickListener);
		mButtonFour.setOnClickListener(mFooterOnClickListener);

		// A non-empty file name means the article is already stored. In that case stateFlag is set
		// and pageOfflineUri is pointed at the stored copy, so delete works straight away.
		mFileName = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(this, pageUrl);

		if (mFileName.length() > 0) {
			stateFlag = true;
			createOfflineUri(mFileName);
		}

		Tracker t = ((ApplicationLevel) getApplication()).getTracker();
		t.setScreenName("News Detail Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Builds "<external pictures dir>/GalridexNews/<name>/<name>.html" as a file URI; for example,
	 * name "42" gives ".../GalridexNews/42/42.html". The base directory is created if it is
	 * missing, but the HTML file itself is not checked.
	 */
	private void createOfflineUri(String fileName) {

		File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews");
		if (!file.exists()) {
			if (!file.mkdirs()) {

			}
		}
		String fullPath = Uri.fromFile(file).toString() + "/" + fileName + "/" + fileName + ".html";
		pageOfflineUri = fullPath;
	}

	/**
	 * Re-posts itself every 1000 ms while the player is playing. The chain ends by itself after a
	 * pause, on completion, or once onDestroy has nulled mediaPlayer, because the check above then
	 * fails.
	 */
	private void primarySeekBarProgressUpdater() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			seekBarProgress.setProgress(mediaPlayer.getCurrentPosition());

			Runnable notification = new Runnable() {
				public void run() {
					primarySeekBarProgressUpdater();
				}
			};
			handler.postDelayed(notification, 1000);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		/** MediaPlayer onCompletion event handler. Method which calls then song playing is complete*/
		buttonPlayPause.setImageResource(R.drawable.play);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		/** Method which updates the SeekBar secondary progress by current song loading from URL position*/
		seekBarProgress.setSecondaryProgress((int) ((long) percent * mediaFileLengthInMilliseconds / 100));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(this)) {
			Localytics.tagScreen("News Detail Screen");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics is told about activity start and stop so that session timing follows
		// the visible lifetime.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Playback pauses when the activity leaves the foreground; the button is non-null here
		// because it is created together with the player.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			buttonPlayPause.setImageResource(R.drawable.play);
		}
	}

	@Override
	protected void onDestroy() {
		// The player is released and nulled first, so no later callback or queued seek bar update
		// uses a released instance. Cancelling the tasks means their onPostExecute is skipped, so
		// they don't touch the views of a destroyed activity.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;

		if (mSaveNewsTask != null) {
			mSaveNewsTask.cancel(true);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mLoadOfflineNews != null) {
			mLoadOfflineNews.cancel(true);
		}
		if (mLoadPageUrl != null) {
			mLoadPageUrl.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// If Utility reports this as the last activity in the stack, the home screen is started on
		// the "News Update" tab before the default handling finishes this one.
		if (Utility.isLastActivityInStack(this)) {
			Intent i = new Intent(this, HomeScreenActivity.class);
			i.putExtra("GO_TO_TAB", "News Update");
			startActivity(i);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first steps through WebView history, and falls back to normal back handling
		// only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class DisPlayWebPageActivityClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (!(url.startsWith("https://") || url.startsWith("http://"))) {
				url = "http://" + url;
			}

			Intent i = new Intent(NewsDetailActivity.this, NewsLinkActivity.class);
			i.putExtra("title", pageTitle);
			i.putExtra("cleanRegex", mCleanregex);
			i.putExtra("pubDate", pubDate);
			i.setData(Uri.parse(url));
			startActivity(i);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		}
	}

	/**
	 * A double tap toggles the offline copy: it saves when stateFlag is false and deletes
	 * otherwise. Returning true consumes that tap.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!stateFlag) {
				if (mSaveNewsTask != null) {
					mSaveNewsTask.cancel(true);
				}
				mSaveNewsTask = new SaveNewsInDb();
				// On API 11 and later the save runs on the thread pool, so it does not queue
				// behind other AsyncTasks on the default serial executor.
				if (Build.VERSION.SDK_INT >= 11) {
					mSaveNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mSaveNewsTask.execute();
				}
			} else {
				deleteNews();
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	}

	GestureDetector mListener;
	/**
	 * Forwarded to NewsLinkActivity and to the share helper with the title and selector.
	 */
	private String pubDate = "";

	/**
	 * Fetches and cleans the live page off the main thread and reports "true" or "false" as a
	 * string. The wrapping is left to onPostExecute, which assembles the final HTML on the UI
	 * thread.
	 */
	private class LoadPageUrl extends AsyncTask<String, String, String> {

		String data;
		private String newsCSS = "";
		private String newsJS = "";
		private String jqueryText = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			data = "";
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String res = "";
			InputStream inputStream = null;
			try {
				// The 12000 ms timeout covers the connection and the read; a timeout lands in the
				// catch and produces "false", which shows an error toast.
				Document doc = Jsoup.connect(params[0]).timeout(12000).get();
				// Add Extra Script
				inputStream = getResources().openRawResource(R.raw.js_news);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				newsJS = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
				inputStream.close();

				inputStream = getResources().openRawResource(R.raw.jquery_min);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				jqueryText = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
				inputStream.close();

				inputStream = getResources().openRawResource(R.raw.news);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				newsCSS = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
				// Replaces each backslash-quote pair in the CSS with &quot;.
				newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");

				System.out.println("mCleanregex = " + mCleanregex);

				System.out.println("doc.html() = " + doc.text());

				// Jsoup select never returns null, so when nothing matches, data comes out empty
				// and the page shows only the browser link added below.
				if (mCleanregex.length() > 0) {
					Elements mElementContent = doc.select(mCleanregex);
					if (mElementContent != null) {
						GalridexLogger.debug("JSoup", mElementContent.outerHtml());
						// The cleaner keeps the basic tags plus input, div and img with the listed
						// attributes, and strips any script from the fetched page. Only the
						// bundled scripts added in onPostExecute run.
						data = Jsoup.clean(mElementContent.outerHtml(),
								Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));
					}
				} else {
					data = Jsoup.clean(doc.html(),
							Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));
				}
				// The original URL is HTML-encoded so quotes in it cannot break the href
				// attribute. Tapping the link goes through DisPlayWebPageActivityClient.
				data += "<div style='text-align:center'> <a href='" + TextUtils.htmlEncode(params[0]) + "'>View this page in browser</a></div></br>";
				res = "true";

			} catch (Exception e) {
				e.printStackTrace();
				res = "false";
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			mProgressBar.setVisibility(View.GONE);
			if (res.equals("true")) {
				// The head order matters: CSS, then jQuery, then the news script, so the news
				// script can use jQuery when it runs. A null base URL leaves relative links
				// unresolved.
				data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" + newsCSS + "\n\n" + jqueryText + "\n\n\n\n" + newsJS + "\n\n</head><body>" + data + "</body></html>";
				webview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			} else {
				Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Wraps an already-cleaned fragment from the saved file in the same head as LoadPageUrl. Only
	 * reading the raw resources can fail here; that exception is swallowed and leads to the error
	 * toast.
	 */
	private class LoadOfflineNews extends AsyncTask<String, String, String> {

		String data;
		private String newsCSS = "";
		private String newsJS = "";
		private String jqueryText = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			data = "";
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String res = "false";
			// The fragment passed in becomes the body unchanged; no network access happens on this
			// path.
			data = params[0];
			InputStream inputStream = null;

			try {
				// Add Extra Script
				inputStream = getResources().openRawResource(R.raw.js_news);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				newsJS = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
				inputStream.close();

				inputStream = getResources().openRawResource(R.raw.jquery_min);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				jqueryText = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
				inputStream.close();

				inputStream = getResources().openRawResource(R.raw.news);
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				newsCSS = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
				newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");
				res = "true";
			} catch (Exception e) {

			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			mProgressBar.setVisibility(View.GONE);
			if (res.equals("true")) {
				data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" + newsCSS + "\n\n" + jqueryText + "\n\n\n\n" + newsJS + "\n\n</head><body>" + data + "</body></html>";
				webview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			} else {
				Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (Utility.isLocalyticsEnabled(this)) {
			if (stateFlag) {
				menu.findItem(R.id.news_download).setVisible(false);
				MenuItem delete = menu.findItem(R.id.news_delete);
				delete.setVisible(true);
			}
		}
		return true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when Localytics is enabled, so the guarded findItem calls
		// never see an uninflated menu.
		if (Utility.isLocalyticsEnabled(this)) {
			getMenuInflater().inflate(R.menu.news_detail, menu);
			if (stateFlag) {
				menu.findItem(R.id.news_download).setVisible(false);
				MenuItem delete = menu.findItem(R.id.news_delete);
				delete.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// Has the same effect as a double tap while the article is not saved.
		case R.id.news_download:
			if (mSaveNewsTask != null) {
				mSaveNewsTask.cancel(true);
			}
			mSaveNewsTask = new SaveNewsInDb();
			if (Build.VERSION.SDK_INT >= 11) {
				mSaveNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mSaveNewsTask.execute();
			}
			break;
		case R.id.news_delete:
			deleteNews();
			break;
		case R.id.night_mode:
			if (!news_bg_flag) {
				mToolbar.setBackgroundColor(getResources().getColor(R.color.night_mode_color));
				mShareContainer.setBackgroundColor(getResources().getColor(R.color.change_footer_color));
			} else {
				mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				mShareContainer.setBackgroundColor(getResources().getColor(R.color.white));
			}
			news_bg_flag = !news_bg_flag;
			// Calls toggleNightMode() in the loaded page, where the bundled news script runs.
			// news_bg_flag flips the native colours alongside it, so the two stay in step only if
			// every toggle goes through this case.
			webview.loadUrl("javascript: toggleNightMode();");
			break;
		default:

			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the article for offline reading. It first inserts or updates the DB row to get a
	 * numeric id. It then fetches and cleans the page as LoadPageUrl does, downloads each image
	 * under that id and writes the HTML. The result is "true", "false" or "no_internet"; any
	 * failure after the insert deletes the row again.
	 */
	private class SaveNewsInDb extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// One dialog is reused while it exists; it cannot be cancelled, so the user waits for
			// the save to finish.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(NewsDetailActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("Saving Article... ");
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String saveResponse = "";
			// This is checked before the DB insert, so a save attempted offline leaves no row
			// behind.
			if (!Utility.isInternetConnected(NewsDetailActivity.this)) {
				return "no_internet";
			}
			int newsId = 0;
			try {
				String news_detail = "";
				newsId = GalridexNewsDbHelper.insertUpdateNews(NewsDetailActivity.this, item.getLink().trim(), item.getDescription(), item.getPubdate(), item.getTitle(), item.getCleanRegex());
				Document doc = Jsoup.connect(item.getLink().trim()).timeout(12000).get();

				if (item.getCleanRegex().length() > 0) {
					Elements mElementContent = doc.select(item.getCleanRegex());
					if (mElementContent != null) {
						news_detail = Jsoup.clean(mElementContent.outerHtml(),
								Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));
					}
				} else {
					news_detail = Jsoup.clean(doc.html(),
							Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));
				}

				Document document = Jsoup.parse(news_detail);
				Elements images = document.select("img");
				for (Element e : images) {
					String absPath = e.absUrl("src");
					String path = absPath.substring(absPath.lastIndexOf("/") + 1).split("\\?")[0];
					e.attr("src", path);
					Utility.saveNewsImages(NewsDetailActivity.this, absPath, path, "" + newsId);
				}

				boolean status = Utility.saveNewsHtml(NewsDetailActivity.this, news_detail, "" + newsId);

				// Success requires both a positive id and a written HTML file.
				if (newsId > 0 && status) {
					saveResponse = "true";
				} else {
					saveResponse = "false";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				saveResponse = "false";
			}
			// This rolls back the row inserted above whenever the download or the file write did
			// not succeed.
			if (!saveResponse.equals("true") && newsId > 0) {
				GalridexNewsDbHelper.deleteNewsItem("" + newsId, NewsDetailActivity.this);
			}

			return saveResponse;
		}

		@Override
		protected void onPostExecute(String res) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				// The dialog is nulled so the next save builds a fresh one.
				mProgressDialog = null;
			}
			if (res.equals("true")) {
				// refreshfavList makes NewsFragment reload its saved list.
				NewsFragment.refreshfavList = true;
				Toast.makeText(NewsDetailActivity.this, "Article saved successfully.", Toast.LENGTH_SHORT).show();
				// The DB is queried again for the stored file name so that pageOfflineUri points
				// at the new copy before stateFlag enables delete.
				mFileName = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(NewsDetailActivity.this, pageUrl);
				createOfflineUri(mFileName);
				stateFlag = true;
				invalidateOptionsMenu();
			} else if (res.equals("false")) {
				Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			} else if (res.equals("no_internet")) {
				Toast.makeText(NewsDetailActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			}

		}
	}

	RSSItem item;

	/**
	 * Deletes the DB row on a background thread and, only if that succeeds, the GalridexNews/<id>
	 * directory. A failure to delete the directory is logged but still reported as "true".
	 */
	public void removeNewsFromDb(final String id) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String s = "false";
				boolean flag = GalridexNewsDbHelper.deleteNewsItem(id, NewsDetailActivity.this);
				if (flag) {
					File fdelete = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + id);
					if (fdelete.exists()) {
						try {
							FileUtils.deleteDirectory(fdelete);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					s = "true";
				} else {
					s = "false";
				}

				return s;
			}

			@Override
			protected void onPostExecute(String res) {
				if (res.equals("true")) {
					NewsFragment.refreshfavList = true;
					Toast.makeText(NewsDetailActivity.this, "Article removed succesfully.", Toast.LENGTH_SHORT).show();
					// Clearing stateFlag and invalidating the menu brings back the download item
					// and makes the next double tap save again.
					stateFlag = false;
					invalidateOptionsMenu();
				} else if (res.equals("false")) {
					Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Derives the record id from pageOfflineUri: ".../GalridexNews/42/42.html" gives "42". It
	 * relies on createOfflineUri having set that URI for a stored article.
	 */
	public void deleteNews() {
		String id = pageOfflineUri;

		id = id.substring(id.lastIndexOf("/") + 1);

		id = id.replace(".html", "");
		GalridexLogger.debug("id", "id");
		removeNewsFromDb(id);
	}

	/**
	 * Dispatches on the view tag, which assignButton sets for the first three buttons. "pocket"
	 * sends a plain-text intent straight to that package. Every other tag goes to BranchUtil as
	 * the share channel, and nothing is shared without a connection.
	 */
	View.OnClickListener mFooterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String tag = (String) view.getTag();

			if (Utility.isInternetConnected(NewsDetailActivity.this)) {
				if (tag == "other") {
					BranchUtil util = new BranchUtil();
					util.shareNewsLinkUpdated(NewsDetailActivity.this, pageUrl, pageTitle, mCleanregex, pubDate, "other", "news");
				} else if (tag == "pocket") {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
					sendIntent.setType("text/plain");
					sendIntent.setPackage("com.ideashower.readitlater.pro");
					startActivity(sendIntent);
				} else {
					BranchUtil util = new BranchUtil();
					util.shareNewsLinkUpdated(NewsDetailActivity.this, pageUrl, pageTitle, mCleanregex, pubDate, tag, "news");
				}
			} else {
				Toast.makeText(NewsDetailActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Probes six share-target packages in a fixed order. Each installed one takes the next slot
	 * number, and assignButton fills only slots 1 to 3. For example, if only the first and fourth
	 * packages are installed, Count ends at 2: button one gets the first, button two the fourth,
	 * and button three is hidden.
	 */
	public void findIntents() {
		int Count = 0;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			Count++;
			assignButton("com.whatsapp", Count);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
			Count++;
			assignButton("com.facebook.katana", Count);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			pm.getPackageInfo("com.ideashower.readitlater.pro", PackageManager.GET_ACTIVITIES);
			Count++;
			assignButton("com.ideashower.readitlater.pro", Count);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			pm.getPackageInfo("com.google.android.gm", PackageManager.GET_ACTIVITIES);
			Count++;
			assignButton("com.google.android.gm", Count);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			pm.getPackageInfo("com.google.android.apps.plus", PackageManager.GET_ACTIVITIES);
			Count++;
			assignButton("com.google.android.apps.plus", Count);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
			Count++;
			assignButton("com.twitter.android", Count);
		} catch (PackageManager.NameNotFoundException e) {

		}

		// Hides the slots that no installed package filled; button four is not changed here.
		if (Count < 1) {
			mButtonOne.setVisibility(View.GONE);
		}
		if (Count < 2) {
			mButtonTwo.setVisibility(View.GONE);
		}
		if (Count < 3) {
			mButtonThree.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives the button for slot count the tag and icon of the package; a count above 3 is ignored.
	 * Any package not matched by the earlier branches falls into the last one and gets the
	 * "twitter" tag. The tags must match the values that mFooterOnClickListener and BranchUtil
	 * dispatch on.
	 */
	public void assignButton(String packageName, int count) {
		if (count <= 3) {
			if (packageName.equals("com.facebook.katana")) {
				switch (count) {
				case 1:
					mButtonOne.setTag("facebook");
					mButtonOne.setImageResource(R.drawable.logo_facebook);
					break;
				case 2:
					mButtonTwo.setTag("facebook");
					mButtonTwo.setImageResource(R.drawable.logo_facebook);
					break;
				case 3:
					mButtonThree.setTag("facebook");
					mButtonThree.setImageResource(R.drawable.logo_facebook);
					break;
				}
			} else if (packageName.equals("com.whatsapp")) {
				switch (count) {
				case 1:
					mButtonOne.setTag("whats_app");
					mButtonOne.setImageResource(R.drawable.logo_whatsapp);
					break;
				case 2:
					mButtonTwo.setTag("whats_app");
					mButtonTwo.setImageResource(R.drawable.logo_whatsapp);
					break;
				case 3:
					mButtonThree.setTag("whats_app");
					mButtonThree.setImageResource(R.drawable.logo_whatsapp);
					break;
				}
			} else if (packageName.equals("com.google.android.apps.plus")) {
				switch (count) {
				case 1:
					mButtonOne.setTag("google_plus");
					mButtonOne.setImageResource(R.drawable.logo_google_plus);
					break;
				case 2:
					mButtonTwo.setTag("google_plus");
					mButtonTwo.setImageResource(R.drawable.logo_google_plus);
					break;
				case 3:
					mButtonThree.setTag("google_plus");
					mButtonThree.setImageResource(R.drawable.logo_google_plus);
					break;
				}
			} else if (packageName.equals("com.google.android.gm")) {
				switch (count) {
				case 1:
					mButtonOne.setTag("gmail");
					mButtonOne.setImageResource(R.drawable.logo_gmail);
					break;
				case 2:
					mButtonTwo.setTag("gmail");
					mButtonTwo.setImageResource(R.drawable.logo_gmail);
					break;
				case 3:
					mButtonThree.setTag("gmail");
					mButtonThree.setImageResource(R.drawable.logo_gmail);
					break;
				}
			} else if (packageName.equals("com.ideashower.readitlater.pro")) {
				switch (count) {
				case 1:
					mButtonOne.setTag("pocket");
					mButtonOne.setImageResource(R.drawable.logo_pocket);
					break;
				case 2:
					mButtonTwo.setTag("pocket");
					mButtonTwo.setImageResource(R.drawable.logo_pocket);
					break;
				case 3:
					mButtonThree.setTag("pocket");
					mButtonThree.setImageResource(R.drawable.logo_pocket);
					break;
				}
			} else {
				switch (count) {
				case 1:
					mButtonOne.setTag("twitter");
					mButtonOne.setImageResource(R.drawable.logo_twitter);
					break;
				case 2:
					mButtonTwo.setTag("twitter");
					mButtonTwo.setImageResource(R.drawable.logo_twitter);
					break;
				case 3:
					mButtonThree.setTag("twitter");
					mButtonThree.setImageResource(R.drawable.logo_twitter);
					break;
				}
			}
		}
	}

}
