package com.galridex.reader.utility;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that lets a reader WebView play its HTML5 videos full screen. When the page asks
 * for full screen, the video view is moved into videoLayout, which then covers nonVideoLayout;
 * Back, or the page reporting the end of the video, puts it back. The activity hears of each
 * change through ToggledFullscreenCallback so it can adjust its window flags.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    /**
     * The page whose videos this client shows.
     */
    private final WebView webView;

    private boolean isVideoFullscreen = false;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param activityNonVideoView the activity's normal content, hidden while a video is full screen
     * @param activityVideoView    an empty layout over the whole screen that receives the video
     * @param loadingView          shown while a video is loading; may be null
     * @param webView              the page that plays the videos
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
                                       View loadingView, WebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (isVideoFullscreen) {
            // Only one video at a time is full screen; the page is told this one was not shown.
            callback.onCustomViewHidden();
            return;
        }
        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;

        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    /**
     * Puts the page back after full-screen video. Does nothing when no video is full screen.
     */
    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) {
            return;
        }
        // The state is cleared first: telling the WebView below may bring it back here.
        CustomViewCallback callback = videoViewCallback;
        View view = videoView;
        isVideoFullscreen = false;
        videoView = null;
        videoViewCallback = null;

        activityVideoView.setVisibility(View.GONE);
        if (view != null) {
            activityVideoView.removeView(view);
        }
        activityNonVideoView.setVisibility(View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves full-screen video if it is showing. Returns true when Back was used for that.
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
