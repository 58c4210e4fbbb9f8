/*
 * Shows one page or YouTube video in a WebView, turning a YouTube link from the intent into an
 * embed URL that autoplays. When the intent carries a course id, a timer started in onResume and
 * stopped in onPause, onBackPressed and onDestroy reports viewing time every 15 seconds: to local
 * session storage for a downloaded course, or to the server for an online one. A progress dialog
 * opened in onCreate is dismissed three seconds after a page finishes loading.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SecondaryWebViewActivity extends AppCompatActivity {
	public static final String URL_EXTRA = "url_extra";
	private WebView webview;
	private String url;
	private boolean isYoutubeUrl = false;
	private boolean isCourse = false;
	private boolean isCourseOffline = false;
	private String mItemId = "";
	private String mCourseId = "";
	/**
	 * Reused by every tick; each tick overwrites the same two keys before posting.
	 */
	Map<String, String> inputMap = new HashMap<String, String>();
	Timer timer;
	TimerTask timerTask;
	private ProgressDialog progressDialog;
	private SessionUtility mPrefs;

	public void startTimer() {
		// A new Timer is made on each resume because a cancelled java.util.Timer cannot schedule
		// again.
		timer = new Timer();
		initializeTimerTask();
		// reports 15 seconds of time spent every 15 seconds
		timer.schedule(timerTask, 15000, 15000);
	}

	public void stopTimerTask() {
		if (timer != null) {
			timer.cancel();
			// Nulling makes later calls no-ops, since onPause, onBackPressed and onDestroy may all
			// call this in turn.
			timer = null;
		}
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				// Each tick starts its own thread, so a slow request does not hold the timer's
				// thread and delay the next tick.
				new Thread(new Runnable() {
					public void run() {
						if (isCourseOffline) {
							// 15 matches the timer period, so stored progress grows by the seconds
							// actually elapsed.
							mPrefs.updateCourseProgress(mCourseId, mItemId, 15L);
						} else {
							inputMap.put("itemId", mItemId);
							inputMap.put("time", "15");
							try {
								// For course "c1" this posts to "/courses/c1/time/update" with
								// itemId and time "15".
								ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		};
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondary_web_view);

		webview = (WebView) findViewById(R.id.secondary_webview);
		webview.getSettings().setSupportZoom(true);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setInitialScale(0);
		webview.setFocusable(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(false);
		// This overrides the earlier setSupportZoom(true), so zoom ends up disabled.
		webview.getSettings().setSupportZoom(false);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url != null) {
					// Loading the link here and returning true keeps navigation inside this
					// WebView.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The check skips scheduling once the dialog is gone, but several page finishes
				// before the first delay ends each schedule a dismiss.
				if (progressDialog != null && progressDialog.isShowing()) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							webview.requestFocus();
						}
					}, 3000);
				}
			}
		});

		mPrefs = SessionUtility.getInstance(this);

		Intent intent = getIntent();

		if (intent.hasExtra(URL_EXTRA)) {
			url = intent.getStringExtra(URL_EXTRA);
			String youtubeId = Utility.youtubeUrlToVideoId(url);
			// A non-empty id is what marks the URL as YouTube; other URLs load unchanged.
			if (youtubeId.length() > 0) {
				isYoutubeUrl = true;
				url = "https://www.youtube.com/embed/" + youtubeId + "?autoplay=1&rel=0";
			}

		}

		if (intent.hasExtra("COURSE_ID")) {
			isCourse = true;
			isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
			mItemId = intent.getStringExtra("ITEM_ID");
			mCourseId = intent.getStringExtra("COURSE_ID");
		}

		// Both branches load the same url; only the dialog message differs.
		if (isYoutubeUrl) {
			progressDialog = ProgressDialog.show(this, "", "Loading video...");
			webview.loadUrl(url);
		} else {
			progressDialog = ProgressDialog.show(this, "", "Loading page...");
			webview.loadUrl(url);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (isCourse) {
			stopTimerTask();
		}
		// pause the WebView through reflection
		try {
			// WebView.onPause is looked up at runtime, and every failure is ignored so pausing
			// never crashes the activity.
			final Class<?> webview = Class.forName("android.webkit.WebView");
			final Method onPause = webview.getMethod("onPause", (Class[]) null);
			onPause.invoke(this.webview, (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException iae) {
		}
	}

	@Override
	public void onBackPressed() {
		if (isCourse) {
			// Static flag read by CourseTocActivity to refresh its items when shown again.
			CourseTocActivity.sRefreshItemFlag = true;
			stopTimerTask();
			// only a downloaded course keeps its report on the device; the server marks an online one
			if (isCourseOffline) {
				mPrefs.enableCourseItem(mCourseId, mItemId);
			}
		}
		finish();
		super.onBackPressed();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(SecondaryWebViewActivity.this)) {
			Localytics.tagScreen("Secondary WebView Screen");
		}
		// Resumes the WebView paused by the reflective call in onPause; the timer restarts only
		// for course items.
		webview.onResume();
		if (isCourse) {
			startTimer();
		}
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			// Wakes any thread waiting on this activity's monitor before teardown.
			notifyAll();
		}
		if (isCourse) {
			stopTimerTask();
		}
		// The delayed dismiss after loading may still be pending; a dialog left showing is gone with
		// the window, and dismissing it afterwards throws.
		progressDialog.dismiss();
		super.onDestroy();
	}

}
