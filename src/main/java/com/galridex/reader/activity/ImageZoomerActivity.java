/*
 * Shows either one image or an HTML table in a zoomable WebView, built from extras in the
 * launching Intent. For a table, book stylesheets are added in one of three ways, depending on the
 * IS_DOWNLOADED and IS_NEW_DOWNLOAD flags. When both flags are true, the WebViewClient sends every
 * resource request through BookDecryptManager instead of the network, and the linked stylesheets
 * are among those requests.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class ImageZoomerActivity extends AppCompatActivity {

    private WebView myWebView;
    String mUrl;
    private boolean isNewDownload;
    private boolean isDownloaded;
    private Intent mExtras;
    String mTableHtml;
    private String mBookIdExist = "";

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoomer);
        mExtras = getIntent();
        mUrl = mExtras.getStringExtra("URL");
        isNewDownload = mExtras.getBooleanExtra("IS_NEW_DOWNLOAD", false);
        isDownloaded = mExtras.getBooleanExtra("IS_DOWNLOADED", false);
        mTableHtml = mExtras.getStringExtra("TABLE_HTML");
        mBookIdExist = mExtras.getStringExtra("BOOK_ID_EXIST");

        myWebView = (WebView) findViewById(R.id.image_zoomer_webview);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript is turned on so scripts in the shown table HTML can run.
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                // This older overload, taking a URL string, and the newer one below, taking a
                // WebResourceRequest, route requests the same way, so behaviour matches across
                // Android versions.
                return isNewDownload && isDownloaded ? loadResourceByUrl(url) :
                        super.shouldInterceptRequest(view, url);
            }

            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                return isNewDownload && isDownloaded ? loadResourceByUrl(request.getUrl().toString()) :
                        super.shouldInterceptRequest(view, request);
            }

            private WebResourceResponse loadResourceByUrl(final String url) {
                return BookDecryptManager.getInstanceForImageZoom().getAsset(url);
            }
        });

        String data;

        // An empty TABLE_HTML means an image is shown; otherwise the table markup is wrapped in a
        // page with the book's styles.
        if (mTableHtml.length() > 0) {
            String bookCss = "";
            ArrayList<String> mCssFileNames = mExtras.getStringArrayListExtra("CSS_FILE_NAMES");
            // Downloaded books that are not new downloads pass their CSS text directly, and it is
            // inlined in a style tag, so no stylesheet request is made.
            if (isDownloaded && !isNewDownload) {
                bookCss = "<style type=\"text/css\">%s</style>";
                bookCss = String.format(bookCss, mExtras.getStringExtra("OLD_BOOK_CSS"));
            } else if (mCssFileNames != null && mCssFileNames.size() > 0) {

                // New downloads link to the assets path, and those requests are answered by the
                // intercepting client. Books that are not downloaded link to the per-book styles
                // path on the server, using BOOK_ID_EXIST. Each file name is HTML-encoded because
                // it is placed inside a quoted attribute.
                if (isDownloaded) {
                    if (isNewDownload) {
                        for (String fileName : mCssFileNames) {
                            bookCss += "<link rel=\"stylesheet\" href='" + "https://books.example/readerapi/assets/" + TextUtils.htmlEncode(fileName) + "'/>";
                        }
                    }
                } else {
                    for (String fileName : mCssFileNames) {
                        bookCss += "<link rel=\"stylesheet\" href='" + "https://books.example/readerapi/books/" + TextUtils.htmlEncode(String.valueOf(mBookIdExist)) + "/styles/" + TextUtils.htmlEncode(fileName) + "'/>";
                    }
                }
            }

            // initial-scale=1.5 opens the content already zoomed in, and the user can then zoom
            // further with pinch gestures.
            data = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.5\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n"
                    + bookCss + "\n\n</head><body>"
                    + mTableHtml + "</body></html>";
        } else {
            // The image URL is HTML-encoded before it is placed in the src attribute, and
            // String.valueOf turns a missing URL into the text "null" rather than failing.
            data = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.5\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head><body><img style='display:block;margin:0 auto;' src='"
                    + TextUtils.htmlEncode(String.valueOf(mUrl)) + "'/></body></html>";
        }
        // The base URL makes any relative links in the table HTML resolve against the reader API
        // host, and it gives the page an https origin.
        myWebView.loadDataWithBaseURL("https://books.example/readerapi/", data,
                "text/html", "UTF-8", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("Image Zoomer Screen");
    }
}
