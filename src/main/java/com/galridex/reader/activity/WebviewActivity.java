/*
 * Shows either a single course item (an article or an interactive activity) or a plain web page in
 * a WebView, choosing the mode by whether the launching intent carries ITEM_ID. In course mode,
 * getActivityHtml fetches the item's HTML either from the decrypted local download or from the
 * server. It wraps that HTML with bundled CSS, jQuery and a course script from raw resources, then
 * loads it against an app-host base URL so that CourseWebViewClient can fetch image requests
 * itself with session parameters added. For activities, the page calls JsInterface.submitFormData,
 * saveActivityData stores the answers locally or on the server, and a successful save unlocks
 * Next. The settings panel calls page-side JavaScript functions to change font size, theme, line
 * height and alignment. While the screen is resumed in course mode, a Timer reports 15 seconds of
 * reading time on every tick, and Prev/Next broadcast OPEN_COURSE_ITEM and finish.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WebviewActivity extends AppCompatActivity
{

    private WebView mWebView;
    private Toolbar mToolbar;
    private String mItemId = "";
    private String mCourseId = "";
    /**
     * Stays empty when the intent has no ITEM_ID, and onCreate then takes the plain-URL branch
     * because its length is zero; otherwise "activity" and "article" select form handling and
     * unlocking.
     */
    private String mItemType = "";
    /**
     * Compared against "first" and "last" to hide Prev or Next; any other value leaves both
     * buttons visible.
     */
    private String mItemIndexInToc = "";
    private LinearLayout mBottomContainer;
    private TextView mPrevItemView;
    private TextView mNextItemView;
    /**
     * Inflated lazily on the first showSettingsPopup call; after that, settingsView is reused.
     */
    private ViewStub mSettingStub;
    private View mBottomDevider;
    /**
     * Tracks whether the settings panel is showing; the menu item toggles it, and a touch on the
     * web view clears it.
     */
    public boolean settingFlag = false;

    /**
     * Null until the stub is first inflated; later shows and hides only change its visibility.
     */
    private View settingsView;
    /**
     * True only when the intent has ITEM_ID; gates the settings menu, the time-reporting timer and
     * the back-press refresh flag.
     */
    private boolean isCourse = false;
    /**
     * Assigned only in the course branch of onCreate, so only course-mode code may use it.
     */
    private SessionUtility mPrefs;
    /**
     * Saved activity answers as a JSON string from the intent; onPageFinished pushes it into the
     * page after each load.
     */
    private String activityDataJson;
    private WebviewJSHandler myJavaScriptInterface;
    /**
     * Gates the Next button for activity items; true when the intent carried non-empty data or
     * after a successful submit.
     */
    private boolean isActivityDataSaved = false;
    /**
     * Chooses local storage over the server for content loading, time reporting and activity
     * submission.
     */
    private boolean isDownloaded;

    /**
     * Recreated on each startTimer call and set to null by stopTimerTask, because a cancelled
     * Timer cannot be scheduled again.
     */
    Timer timer;
    TimerTask timerTask;
    final Handler handler = new Handler();
    /**
     * Reused by every timer tick for the time-update post; each tick overwrites the same two keys
     * with the same values.
     */
    Map<String, String> inputMap = new HashMap<String, String>();

    /**
     * Time Meter Timer Method
     */

    public void startTimer()
    {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 15000ms the TimerTask will run every 15000ms
        timer.schedule(timerTask, 1000 * 15, 1000 * 15);
    }

    /**
     * Cancelling stops future ticks, but a tick whose worker thread has already started still
     * finishes its update.
     */
    public void stopTimerTask()
    {
        //stop the timer, if it's not already null
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each tick starts its own thread for the update, so a slow request never holds up the Timer
     * thread. For example, staying resumed for 60 seconds gives ticks at 15, 30, 45 and 60
     * seconds, which records 60 seconds. A resume shorter than 15 seconds records nothing, because
     * the next resume builds a fresh timer.
     */
    public void initializeTimerTask()
    {
        timerTask = new TimerTask()
        {
            public void run()
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Downloaded courses add 15 seconds to locally stored progress; online
                        // courses post itemId and time=15 to the course's time-update endpoint.
                        if (isDownloaded)
                        {
                            mPrefs.updateCourseProgress(mCourseId, mItemId, 15L);
                        } else
                        {
                            inputMap.put("itemId", mItemId);
                            inputMap.put("time", "15");
                            try
                            {
                                // A failed post is only logged, and that 15-second interval is not
                                // sent again.
                                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                            } catch (IllegalStateException e)
                            {
                                e.printStackTrace();
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();


            }
        };
    }

    /**
     * Binds the views, sets up the toolbar and the Prev/Next handlers, then reads the intent
     * extras to choose course mode or plain-URL mode.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mWebView = (WebView) findViewById(R.id.webview);
        mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        mSettingStub = (ViewStub) findViewById(R.id.stub_settings);
        mBottomDevider = findViewById(R.id.bottom_devider);
        mNextItemView = (TextView) findViewById(R.id.next_item_label);
        mPrevItemView = (TextView) findViewById(R.id.prev_item_label);
        final View seperator = findViewById(R.id.view_seperator);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mNextItemView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // For activity items, Next is blocked with a toast until answers exist, either
                // passed in through ACTIVITY_DATA or saved by saveActivityData.
                if (mItemType.equalsIgnoreCase("activity"))
                {
                    if (isActivityDataSaved)
                    {
                        // The broadcast asks the listener to open the item after mItemId with the
                        // next item enabled; the timer stops before finish so no tick reports time
                        // for this item afterwards.
                        openCourseItem(mItemId, "next", true);
                        stopTimerTask();
                        finish();
                    } else
                        Toast.makeText(WebviewActivity.this, "Please complete the Activity before going to next item.", Toast.LENGTH_LONG).show();

                } else
                {
                    openCourseItem(mItemId, "next", true);
                    stopTimerTask();
                    finish();
                }
            }
        });

        mPrevItemView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Prev is never blocked and passes false for ENABLE_NEXT_ITEM.
                openCourseItem(mItemId, "prev", false);
                stopTimerTask();
                finish();
            }
        });

        Intent intent = getIntent();

        getSupportActionBar().setTitle(intent.getStringExtra("TITLE"));

        // The presence of ITEM_ID alone selects course mode; otherwise only TITLE and URL are
        // read.
        if (intent.hasExtra("ITEM_ID"))
        {
            mPrefs = SessionUtility.getInstance(this);
            isCourse = true;
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mItemType = intent.getStringExtra("ITEM_TYPE");
            mItemIndexInToc = intent.getStringExtra("INDEX");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);

            if (mItemType.equalsIgnoreCase("activity"))
            {
                if (intent.hasExtra("ACTIVITY_DATA"))
                {
                    activityDataJson = intent.getStringExtra("ACTIVITY_DATA");
                    // Only a non-null, non-empty string counts as saved; a missing ACTIVITY_DATA
                    // extra leaves the flag false.
                    if (activityDataJson != null && activityDataJson.length() > 0)
                        isActivityDataSaved = true;
                    else
                        isActivityDataSaved = false;
                }
            }
            // "first" hides Prev and "last" hides Next, together with the separator between them;
            // any other index shows both.
            if (mItemIndexInToc.equals("first"))
            {
                mPrevItemView.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            } else if (mItemIndexInToc.equals("last"))
            {
                mNextItemView.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            }
        } else
        {
            // Plain-URL mode has no item navigation, so the bottom bar and its divider are hidden.
            mBottomContainer.setVisibility(View.GONE);
            mBottomDevider.setVisibility(View.GONE);
        }
        // An empty item type means no ITEM_ID extra was given, so the else branch loads the URL
        // extra directly.
        if (mItemType.length() > 0)
        {
            mWebView.clearView();
            mWebView.clearFormData();
            WebSettings settings = mWebView.getSettings();
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            // Unlike the URL branch, this one allows access from file URLs and turns off zoom.
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setSupportZoom(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            myJavaScriptInterface = new WebviewJSHandler();
            mWebView.setWebViewClient(new CourseWebViewClient());
            // Exposes WebviewJSHandler to the page under the name JsInterface, through which the
            // injected course script submits activity forms.
            mWebView.addJavascriptInterface(myJavaScriptInterface, "JsInterface");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
            }

            // Only the online path in getActivityHtml uses this relative path; downloaded content
            // is looked up by mItemId instead.
            new getActivityHtml().execute("courses/" + mCourseId + "/articles/" + mItemId + "/get");

            mWebView.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Touching the page closes an open settings panel and resets settingFlag, so
                    // the next menu tap opens it again. Returning false lets the WebView still
                    // handle the touch.
                    if (settingsView != null && settingsView.getVisibility() == View.VISIBLE)
                    {
                        settingsView.setVisibility(View.GONE);
                        settingFlag = false;
                    }
                    return false;
                }
            });
        } else
        {
            WebSettings settings = mWebView.getSettings();
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // On Lollipop and later, HTTP content is allowed inside HTTPS pages for arbitrary
            // URLs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            mWebView.loadUrl(intent.getStringExtra("URL"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Non-course mode gets no menu items; course mode shows the settings item with its own
        // icon and hides bookmarking.
        if (isCourse)
        {
            getMenuInflater().inflate(R.menu.reader_action_bar_menu_normal, menu);
            MenuItem item = menu.findItem(R.id.reader_settings_menu);
            item.setIcon(R.drawable.ic_reader_setting);
            menu.findItem(R.id.reader_bookmark).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.reader_settings_menu:
                // settingFlag mirrors the panel's visibility so the same menu item alternates
                // between showing and hiding it.
                if (!settingFlag)
                {
                    showSettingsPopup();
                    settingFlag = true;
                } else
                {
                    hideSettingsPopup();
                    settingFlag = false;
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void showSettingsPopup()
    {
        // A ViewStub can be inflated only once, so later calls just make the inflated view visible
        // again; the listeners below are reattached on every call.
        if (settingsView == null)
            settingsView = mSettingStub.inflate();
        else
            settingsView.setVisibility(View.VISIBLE);

        final Button decreaseFont = (Button) settingsView.findViewById(R.id.decrease_font_btn);
        final Button increaseFont = (Button) settingsView.findViewById(R.id.increase_font_btn);
        final TextView fontSizeLabel = (TextView) settingsView.findViewById(R.id.text_size_label);
        ((TextView) settingsView.findViewById(R.id.setting_label)).setText("Settings");
        decreaseFont.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The label's text is the only store of the current size and must hold an integer.
                // The range is 15 to 22: from 16 a tap gives 15 and sends it, and the next tap
                // sees 15 and only disables the button.
                int currentFontSize = Integer.parseInt(fontSizeLabel.getText().toString());
                if (currentFontSize <= 15)
                {
                    decreaseFont.setEnabled(false);
                } else
                {
                    currentFontSize--;
                    increaseFont.setEnabled(true);
                    fontSizeLabel.setText("" + currentFontSize);
                    updateFont(currentFontSize);
                }
            }
        });
        increaseFont.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirrors the decrease handler: from 21 a tap sends 22, and a further tap at 22
                // only disables this button.
                int currentFontSize = Integer.parseInt(fontSizeLabel.getText().toString());
                if (currentFontSize >= 22)
                {
                    increaseFont.setEnabled(false);
                } else
                {
                    currentFontSize++;
                    decreaseFont.setEnabled(true);
                    fontSizeLabel.setText("" + currentFontSize);
                    updateFont(currentFontSize);
                }

            }
        });

        final ImageView whiteBackgroundText = (ImageView) settingsView.findViewById(R.id.white_background);
        final ImageView blackBackgroundText = (ImageView) settingsView.findViewById(R.id.black_background);
        final ImageView sepiaBackgroundText = (ImageView) settingsView.findViewById(R.id.sepia_background);
        final ImageView lineHeightSmall = (ImageView) settingsView.findViewById(R.id.line_height_small);
        final ImageView lineHeightMedium = (ImageView) settingsView.findViewById(R.id.line_height_medium);
        final ImageView lineHeightLarge = (ImageView) settingsView.findViewById(R.id.line_height_large);
        final ImageView textAlignLeft = (ImageView) settingsView.findViewById(R.id.justify_left);
        final ImageView textAlignCenter = (ImageView) settingsView.findViewById(R.id.justify_center);
        final ImageView textAlignJustify = (ImageView) settingsView.findViewById(R.id.justify);

        whiteBackgroundText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The chosen theme shows a check icon and the other two are cleared. The page
                // receives "white", "night" or "sepia".
                whiteBackgroundText.setImageResource(R.drawable.ic_right_gray);
                blackBackgroundText.setImageResource(android.R.color.transparent);
                sepiaBackgroundText.setImageResource(android.R.color.transparent);
                changeBgColor("white");
            }
        });

        blackBackgroundText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                whiteBackgroundText.setImageResource(android.R.color.transparent);
                blackBackgroundText.setImageResource(R.drawable.ic_right);
                sepiaBackgroundText.setImageResource(android.R.color.transparent);
                changeBgColor("night");
            }
        });

        sepiaBackgroundText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                whiteBackgroundText.setImageResource(android.R.color.transparent);
                blackBackgroundText.setImageResource(android.R.color.transparent);
                sepiaBackgroundText.setImageResource(R.drawable.ic_right_gray);
                changeBgColor("sepia");
            }
        });

        textAlignLeft.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Exactly one alignment icon gets the enabled background, and the page receives
                // "justify-left", "justify-center" or "justify".
                textAlignJustify.setBackgroundResource(R.drawable.bg_image_gray);
                textAlignCenter.setBackgroundResource(R.drawable.bg_image_gray);
                textAlignLeft.setBackgroundResource(R.drawable.bg_image_enabled);

                changeTextAlignment("justify-left");
            }
        });

        textAlignCenter.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                textAlignJustify.setBackgroundResource(R.drawable.bg_image_gray);
                textAlignCenter.setBackgroundResource(R.drawable.bg_image_enabled);
                textAlignLeft.setBackgroundResource(R.drawable.bg_image_gray);

                changeTextAlignment("justify-center");
            }
        });

        textAlignJustify.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                textAlignJustify.setBackgroundResource(R.drawable.bg_image_enabled);
                textAlignCenter.setBackgroundResource(R.drawable.bg_image_gray);
                textAlignLeft.setBackgroundResource(R.drawable.bg_image_gray);

                changeTextAlignment("justify");
            }
        });

        lineHeightSmall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Exactly one line-height icon gets the enabled background, and the page receives
                // the matching line-height-small, -medium or -large value.
                lineHeightSmall.setBackgroundResource(R.drawable.bg_image_enabled);
                lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);

                changeLineHeight("line-height-small");
            }
        });

        lineHeightMedium.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightMedium.setBackgroundResource(R.drawable.bg_image_enabled);
                lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);

                changeLineHeight("line-height-medium");
            }
        });

        lineHeightLarge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightLarge.setBackgroundResource(R.drawable.bg_image_enabled);

                changeLineHeight("line-height-large");
            }
        });
    }

    /**
     * Calls updateFontSize, which the loaded page must define, through a javascript: URL, passing
     * the size as a quoted string such as '18'.
     */
    public void updateFont(int fontSize)
    {
        mWebView.loadUrl("javascript: updateFontSize('" + fontSize + "');");
    }

    /**
     * Calls the page's changeTheme function with the theme name quoted as a string.
     */
    public void changeBgColor(String theme)
    {
        mWebView.loadUrl("javascript: changeTheme('" + theme + "');");
    }

    /**
     * Calls the page's changeLineHeight function with the selected class-style value.
     */
    public void changeLineHeight(String val)
    {
        mWebView.loadUrl("javascript: changeLineHeight('" + val + "');");
    }

    /**
     * Calls the page's changeTextAlignment function with the selected alignment value.
     */
    public void changeTextAlignment(String val)
    {
        mWebView.loadUrl("javascript: changeTextAlignment('" + val + "');");
    }

    /**
     * Only changes visibility; the caller is responsible for resetting settingFlag.
     */
    private void hideSettingsPopup()
    {
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE)
            settingsView.setVisibility(View.GONE);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * the OPEN_COURSE_ITEM request.
     */
    private void openCourseItem(String currentItemId, String action, boolean isEnableNextItem)
    {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", isEnableNextItem);
        LocalBroadcastManager.getInstance(WebviewActivity.this).sendBroadcast(intent);
    }

    /**
     * Serves image requests on the app host itself so it can add session parameters; every other
     * request goes through the default WebView loading.
     */
    private class CourseWebViewClient extends WebViewClient
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return url.contains("images") && isAppHost(url) ? loadResourceByUrl(url) : super.shouldInterceptRequest(view, url);
        }

        private boolean isAppHost(String url)
        {
            // The host must match exactly; other hosts, subdomains and URLs without a host return
            // false.
            return "app.example".equals(Uri.parse(url).getHost());
        }

        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // Newer-API overload using the same test as the string version, applied to the request
            // URL.
            return request.getUrl().toString().contains("images") && isAppHost(request.getUrl().toString()) ? loadResourceByUrl(request.getUrl().toString()) : super.shouldInterceptRequest(view, request);
        }

        private WebResourceResponse loadResourceByUrl(String url)
        {
            InputStream inputStream = null;
            ApplicationLevel app = ApplicationLevel.getInstance();
            // Every "articles" in the URL becomes "readerapi/articles". For example,
            // .../articles/9/images/a.png becomes .../readerapi/articles/9/images/a.png, and then
            // gets ?authToken=...&userId=...&orgId=... appended, or &authToken=... if the URL
            // already has a query.
            String finalUrl = url.contains("articles") ? url.replace("articles", "readerapi/articles") : url;
            finalUrl += (finalUrl.contains("?") ? "&" : "?") + "authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId();
            try
            {
                inputStream = ApiClient.doGetInputStream(new URL(finalUrl));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            // The MIME type is derived from the final URL, query included, and the body is the
            // fetched stream.
            return new WebResourceResponse(Utility.getMimeType(finalUrl), "UTF-8", inputStream);
        }

        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Runs after every page load. Backslashes are doubled before single quotes are
            // escaped, so the JSON fits in a single-quoted JS string. Reversing the order would
            // double the backslash added to each quote, turning it's into it\\'s instead of it\'s.
            if (mItemType.equalsIgnoreCase("activity") && activityDataJson != null)
                mWebView.loadUrl("javascript:loadActivityData('" + activityDataJson.replace("\\", "\\\\").replace("'", "\\'") + "');");
        }
    }

    /**
     * doInBackground builds the html field and returns "true" or "false" as a string;
     * onPostExecute then reads that field on the main thread.
     */
    private class getActivityHtml extends AsyncTask<String, Void, String>
    {

        String html;

        @Override
        protected String doInBackground(String... params)
        {
            String res = "";
            // Downloaded content is decrypted from basePath/userId/courseId and the content string
            // is taken from the resource object. Any exception leaves res empty, which yields
            // "false".
            if (isDownloaded)
            {
                try
                {
                    String electronicBasePath = (mPrefs.getDownloadedBooksBasePath() + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseId);
                    JSONObject jsonObj = new JSONObject(CourseDecryptManager.getInstance(WebviewActivity.this, mCourseId, electronicBasePath).getJsonById(mItemId));
                    res = jsonObj.getJSONObject("galridex:resource").getString("galridex:content");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else
            {
                // The default NULL_STATUS_CODE response means a thrown IOException falls through
                // to the non-200 branch and returns "false".
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                try
                {
                    response = ApiClient.doGetRequest(params[0], inputMap);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200)
                    res = response.getResponse();
                else
                    return "false";
            }
            // Empty content, whether local or online, is treated as a failure.
            if (res.length() > 0)
            {
                String courseCss = "";
                String courseActivityJs = "";
                String jqueryText = "";
                InputStream inputStream = null;
                try
                {
                    Resources resources = WebviewActivity.this.getResources();
                    inputStream = resources.openRawResource(R.raw.course_activity_js);
                    // Each raw resource is read into a buffer sized by available() with a single
                    // read call. If one read throws, the resources still to be read stay empty and
                    // the page is built without them.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    courseActivityJs = "\n<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
                    inputStream.close();

                    inputStream = resources.openRawResource(R.raw.jquery_min);
                    buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    jqueryText = "\n<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
                    inputStream.close();

                    inputStream = resources.openRawResource(R.raw.course_activity_css);
                    buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    courseCss = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
                    // The regex matches a literal backslash followed by a double quote, so a CSS
                    // sequence \" becomes &quot;.
                    courseCss = courseCss.replaceAll("\\\\\"", "&quot;");
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                } finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // Scripts are placed in the order jQuery then course script, after the CSS.
                // Activity pages also get a form and a Submit button whose data-id carries
                // mItemId; articles get only the content div.
                if (mItemType.equalsIgnoreCase("activity"))
                    html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/"
                            + " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n"
                            + courseCss + "\n" + jqueryText + courseActivityJs + "\n</head><body><form>"
                            + "<div id=\"articleHtml\">" + res
                            + "</div>\n<div><button id=\"submitBtn\" data-id='" + mItemId + "' style=\"float:right;margin-right: 100px;\">Submit</button></div></form></body></html>";
                else
                    html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/"
                            + " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n"
                            + courseCss + "\n" + jqueryText + courseActivityJs + "\n</head><body>"
                            + "<div id=\"articleHtml\">" + res
                            + "</div></body></html>";
                // Success is signalled by the string "true", which onPostExecute compares with
                // equals.
                return "true";
            }
            else
                return "false";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (result.equals("true"))
                mWebView.loadDataWithBaseURL("https://app.example/readerapi/", html, "text/html", "UTF-8", null);
            else
            {
                Toast.makeText(WebviewActivity.this, WebviewActivity.this.getResources().getString(R.string.error_message),
                        Toast.LENGTH_SHORT).show();
            }
            // A downloaded article is unlocked once loading finishes, whether or not its content
            // loaded.
            if (isDownloaded && mItemType.equals("article"))
                mPrefs.enableCourseItem(mCourseId, mItemId);

        }

    }

    /**
     * Bridge object registered as JsInterface; only methods annotated with JavascriptInterface can
     * be called from the page.
     */
    public class WebviewJSHandler
    {
        public WebviewJSHandler()
        {
        }

        @JavascriptInterface
        public void submitFormData(String data, String itemId)
        {
            // Arguments are passed in the order itemId then data, matching params[0] and params[1]
            // in saveActivityData.
            new saveActivityData().execute(itemId, data);
        }
    }

    /**
     * Submits activity answers, storing them locally for downloaded courses or posting them for
     * online ones, and on success pushes them back into the page and unlocks Next.
     */
    private class saveActivityData extends AsyncTask<String, Void, String>
    {

        String activityData = "";
        @Override
        protected String doInBackground(String... params) {
            activityData = params[1];
            if (isDownloaded)
            {
                // The local save keys on mItemId rather than the page-supplied id, unlocks the
                // item, and always reports success.
                mPrefs.saveCourseActivityData(mCourseId, mItemId,activityData);
                mPrefs.enableCourseItem(mCourseId, mItemId);
                return "true";
            } else
            {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("data", activityData);
                try {
                    // The online submit uses the id from the page's button (params[0]); an
                    // IOException leaves the default status, so the result is "false".
                    response = ApiClient.doPostRequest("courses/" + mCourseId + "/activities/" + params[0] + "/submit", inputMap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                    if (response.getStatusCode() == 200)
                        return "true";
                    else
                        return "false";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the same two-step escaping as onPageFinished is applied before reloading
            // the answers, and isActivityDataSaved is set so Next stops blocking.
            if (!result.equals("true"))
                Toast.makeText(WebviewActivity.this,WebviewActivity.this.getResources().getString(R.string.error_message),
                                Toast.LENGTH_SHORT).show();
            else
            {
                Toast.makeText(WebviewActivity.this,"Data saved successfully.",Toast.LENGTH_SHORT).show();
                mWebView.loadUrl("javascript:loadActivityData('" + activityData.replace("\\", "\\\\").replace("'", "\\'") + "');");
                isActivityDataSaved = true;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // In course mode, back tells CourseTocActivity to refresh its items and stops time
        // reporting before the activity closes.
        if (isCourse)
        {
            CourseTocActivity.sRefreshItemFlag = true;
            stopTimerTask();
        }
        super.onBackPressed();
    }

    @Override

    public void onPause() {
        super.onPause();
        // Pausing stops reporting; the matching onResume starts a new timer, so reading time
        // counts only while the screen is in the foreground.
        if(isCourse)
        stopTimerTask();

    }

    @Override

    public void onResume() {
        super.onResume();
        // Tags the screen view only when analytics is enabled for this context.
        if (Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("General WebView Screen");
        if(isCourse)
        startTimer();
    }



    @Override
    public void onDestroy() {
        // Stops the timer again in case onDestroy is reached while a timer is still set.
        if(isCourse)
            stopTimerTask();
        super.onDestroy();


    }


}
