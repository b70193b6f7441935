/*
 * Builds a transparent WebView for an HTML text block and loads the block's URI.
 * ReflowWebViewClient keeps the page body as wide as the visible window after each zoom. Only the
 * URI is parceled.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

public class HtmlTextBlock extends AbstractBlockItem {

    /**
     * A WebViewClient that reflows the HTML body to the visible width after the scale changes,
     * in order to prevent horizontal scrolling.
     */
    public class ReflowWebViewClient extends AlvavexWebViewClient {

        /**
         * True while a reflow is queued; scale changes during that time are skipped.
         */
        private boolean mIsRunning = false;

        /**
         * Scale of the last reflow; because it starts at 0, the first reported scale above 0.01
         * triggers one.
         */
        private float mZoomScale = 0.0f;

        private static final String REFLOW_TEXT = "javascript:document.body.style.width=window.innerWidth+'px';";

        public ReflowWebViewClient(Context context) {
            // Passes 0, -1 and null in the argument slots where HtmlBlock passes its
            // additional-parameter flag, position and block id.
            super(context, 0, -1, null);
        }

        @Override
        public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
            if (!view.isShown()) {
                return;
            }
            if (mIsRunning) {
                // the scale is being changed by the reflow itself, so this call is ignored
                return;
            }

            // Changes of 0.01 or less are ignored: after a reflow at 1.0, a new scale of 1.005
            // does nothing, while 1.5 queues a reflow 100 ms later. postDelayed returns whether
            // the task was queued, and that result sets the guard.
            if (Math.abs(mZoomScale - newScale) > 0.01f) {
                mIsRunning = view.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        mZoomScale = newScale;
                        // evaluateJavascript needs KitKat or later, hence the TargetApi
                        // annotation.
                        view.evaluateJavascript(REFLOW_TEXT, null);
                        mIsRunning = false;
                    }
                }, 100);
            }
        }
    }


    public static final Parcelable.Creator<HtmlTextBlock> CREATOR = new Parcelable.Creator<HtmlTextBlock>() {
        public HtmlTextBlock createFromParcel(Parcel in) {
            return new HtmlTextBlock(in);
        }

        public HtmlTextBlock[] newArray(int size) {
            return new HtmlTextBlock[size];
        }
    };

    public HtmlTextBlock() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View getView(Context context) {
        WebView webView = new WebView(context);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ReflowWebViewClient(context));
        // These three calls make the WebView transparent in every case, while HtmlBlock does so
        // only when its transparency flag is set.
        webView.setBackgroundColor(0);
        webView.setBackground(null);
        webView.setBackgroundResource(0);
        webView.loadUrl(mUri.toString());
        return webView;
    }

    private HtmlTextBlock(Parcel in) {
        super();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
    }

}
