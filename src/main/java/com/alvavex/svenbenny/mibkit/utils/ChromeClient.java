/*
 * Overrides three WebChromeClient callbacks. The full-screen pair shares mCustomView and
 * mCustomViewCallback, which are set while a custom view covers the decor view and cleared when it
 * is hidden.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome of a block's WebView: a link that asks for a new window opens in the same WebView, and a
 * page's full-screen video covers the activity (when there is one).
 */
public class ChromeClient extends WebChromeClient {
    private final Activity mActivity;
    private final WebView mWebView;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public ChromeClient(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The url comes from the link last hit in the view; when the hit was not on a link it is
        // null and nothing loads.
        String url = view.getHitTestResult().getExtra();
        if (url != null) {
            mWebView.loadUrl(url);
        }
        // Returning false tells the WebView that no new window was made.
        return false;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Declining at once through the callback lets the page leave full screen when there is no
        // activity or a view is already shown.
        if (mActivity == null || mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) return;
        ((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mCustomView);
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
