/*
 * Builds the on-screen view for a block whose URI points either to a web page or to a PDF. A URI
 * whose text after the last dot is "pdf" gets a PDFViewPager. Any other URI gets a WebView set up
 * with JavaScript, zoom, a JavaScript bridge and custom clients. Setters must be called before
 * getView, because getView reads the activity, position, block id, assets path and flags while it
 * builds the view. Taps and long presses become SingleTapEvent and LongPressEvent posts on the
 * default EventBus. notifyInView, onPause, onResume and refreshView act on the WebView from the
 * last getView call and do nothing before one exists.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.ChromeClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import de.greenrobot.event.EventBus;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import java.util.HashMap;
import java.util.Map;

public class HtmlBlock extends AbstractBlockItem {

    /**
     * Bridge object registered with the page under the name AndroidPDF, so page scripts can call
     * AndroidPDF.getAction(...).
     */
    public class WebAppInterface {

        public Context mContext;

        public WebAppInterface(Context context) {
            mContext = context;
        }

        /**
         * Page JavaScript calls this on a WebView background thread, so the event post is handed
         * to the main looper. Only the exact string "singletap" has an effect, and any other
         * action is ignored.
         */
        @JavascriptInterface
        public void getAction(final String action) {
            if (action.equals("singletap")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new SingleTapEvent());
                    }
                });

            }
        }

    }


    /**
     * Preferences file and key from which getView reads a saved search URL. For blocks that allow
     * additional parameters, a non-empty saved URL replaces the block's own URI.
     */
    private static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
    private static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";
    /**
     * javascript: URLs that call functions expected in the loaded page; notifyInView loads the
     * first two to tell the page whether the block is in view.
     */
    public static final String JS_INSIDE = "javascript:onViewEnteredInside(true)";
    public static final String JS_SAFEZONE = "javascript:onViewEnteredSafeZone(true)";
    public static final String JS_OUTSIDE = "javascript:onViewEnteredOutside(true)";
    /**
     * Values for mTransparencyFlag; with TRANSPARENCY_FLAG_BACKGROUND, getView clears the WebView
     * background so content behind it shows through.
     */
    public static final int TRANSPARENCY_FLAG_NONE = 0;
    public static final int TRANSPARENCY_FLAG_BACKGROUND = 1;
    /**
     * Rebuilds a block through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator<HtmlBlock>() {
        public HtmlBlock createFromParcel(Parcel in) {
            return new HtmlBlock(in);
        }

        public HtmlBlock[] newArray(int size) {
            return new HtmlBlock[size];
        }
    };

    /**
     * Gesture listener used by both view kinds; its return values decide whether the touch
     * listeners consume an event.
     */
    public class WebViewTapListener extends GestureDetector.SimpleOnGestureListener {

        private WebViewTapListener() {
        }

        /**
         * Returning true makes the detector report the double tap as handled, so the WebView touch
         * listener returns before passing that event to the WebView.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventBus.getDefault().post(new LongPressEvent());
        }

        @Override
        public boolean onSingleTapUp (MotionEvent e) {
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")
                    && (mUri.getScheme().equals("http") || mUri.getScheme().equals("https") || mUri.getScheme().equals("www"))) {
                EventBus.getDefault().post(new SingleTapEvent());
                return true;
            }
            return false;
        }
    }

    private boolean mScalePageToFit;
    private boolean mResizeOnRotate;
    private int mTransparencyFlag = TRANSPARENCY_FLAG_NONE;
    /**
     * A value of 1 makes getView and refreshView load a saved search URL or the URI with session
     * token entries. Any other value loads the plain URI or a URL saved for this block id and
     * position.
     */
    private int mAllowAdditionalParameters = 0;
    /**
     * When true, the WebView touch listener passes events to the WebView and returns false instead
     * of deciding about parent interception.
     */
    private boolean mBlockTouch = false;
    private WebView mWebView = null;
    private PDFViewPager pdfViewPager = null;
    private String mSearchedValue = null;
    private SharedPreferences mSharedPreferences;
    private Activity mActivity = null;
    private String mMibAssetsPath = null;
    private GestureDetector mGestureDetector;
    /**
     * Together with mBlockId this forms the key blockId-position looked up in the
     * AlvaVexSingletonManager URL map; -1 or a null id means no lookup.
     */
    private int mPosition = -1;
    private String mBlockId = null;

    private LoginPreferences mLoginPreferences;

    public HtmlBlock() {
        super();
        mScalePageToFit = false;
        mResizeOnRotate = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAllowAdditionalParameters() {
        return mAllowAdditionalParameters;
    }

    public int getTransparencyFlag() {
        return mTransparencyFlag;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public View getView(Context context) {

        String uriString = mUri.toString();

        // The WebView is created with the activity when one is set, otherwise with the passed
        // context. The PDF viewer always uses the context and the URI path.
        if (mActivity != null) {
            // The type test takes the text after the last dot: "docs/file.pdf" gives "pdf", and a
            // URI with no dot compares the whole string.
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
                pdfViewPager = new PDFViewPager(context, mUri.getPath());
            } else {
                mWebView = new WebView(mActivity);
            }
        } else {
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
                pdfViewPager = new PDFViewPager(context, mUri.getPath());
            } else {
                mWebView = new WebView(context);
            }
        }
        mSharedPreferences = context.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE);
        mLoginPreferences = new LoginPreferences(context);

        if (mSharedPreferences.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
            mSearchedValue = mSharedPreferences.getString(PREFS_PAN_AMERICANO_SEARCHED_DATA, null);
        }

        // WebView setup: file access is allowed for plain loads, but pages from file URLs may not
        // reach other files or origins.
        if (!mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
            final WebSettings webSettings = mWebView.getSettings();
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            // Exposes WebAppInterface to page scripts as AndroidPDF; JavaScript must be enabled
            // above for the bridge to be callable.
            mWebView.addJavascriptInterface(new WebAppInterface(context), "AndroidPDF");
            webSettings.setSupportMultipleWindows(true);
            mWebView.setWebChromeClient(new ChromeClient(mActivity, mWebView));
            // The client receives the additional-parameter flag, position and block id as they are
            // at this moment, so setters called after getView do not reach it.
            mWebView.setWebViewClient(new AlvavexWebViewClient(context, mAllowAdditionalParameters, mPosition, mBlockId));

            if (getTransparencyFlag() == TRANSPARENCY_FLAG_BACKGROUND) {
                mWebView.setBackgroundColor(0);
                mWebView.setBackground(null);
                mWebView.setBackgroundResource(0);
            }

            // The gesture detector sees each event first, and an event it consumes never reaches
            // the WebView. Next, mBlockTouch hands control back to the parents. Otherwise the
            // listener decides whether parents may intercept, then passes the event to the
            // WebView.
            mGestureDetector = new GestureDetector(context, new WebViewTapListener());
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mGestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    if (mBlockTouch) {
                        // Lets parents intercept later events and returns false after the WebView
                        // has handled this one.
                        mWebView.requestDisallowInterceptTouchEvent(false);
                        v.onTouchEvent(event);
                        return false;
                    }

                    WebView webView = (WebView) v;
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();

                    // Pages of a user specific issue or opened from the MIB keep their touch events
                    if (mWebView.getOriginalUrl() != null && (mWebView.getOriginalUrl().contains("get_user_specific_issue.example")
                            || mWebView.getOriginalUrl().contains("fromMIB"))) {
                        mWebView.requestDisallowInterceptTouchEvent(true);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        // A drag that starts on an image also keeps the gesture inside the
                        // WebView; moves anywhere else let the parent intercept.
                        mWebView.requestDisallowInterceptTouchEvent(true);
                    } else if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
                        mWebView.requestDisallowInterceptTouchEvent(true);
                    } else {
                        mWebView.requestDisallowInterceptTouchEvent(false);
                    }
                    return v.onTouchEvent(event);
                }
            });

            // Wide viewport plus overview mode make the page lay out at its own width and then
            // zoom out to fit the view.
            if (isScalePageToFit()) {
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
            }

            // If this block support searched value from previous block then load the search string instead of initial
            // starting URL
            if (getAllowAdditionalParameters() == 1) {
                // A saved search URL of one or more characters wins. Without one, the URI is
                // loaded with the session token key and value as the only entry. Nothing is loaded
                // at all when either token part is null or empty.
                if (mSearchedValue == null || TextUtils.isEmpty(mSearchedValue) || !(mSearchedValue.length() > 0)) {
                    if (mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey().length() > 0
                            && mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken().length() > 0) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());
                        mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(uriString, hashMap));
                    }
                } else {
                    mWebView.loadUrl(mSearchedValue);
                }
            } else {
                // With a non-empty URL map, a set position and a block id, the map is searched for
                // the key blockId-position. For block "b7" at position 2 the key is "b7-2", and
                // its value is loaded instead of the URI; otherwise the URI itself is loaded.
                if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty() && mPosition != -1 && mBlockId != null) {
                    if (AlvaVexSingletonManager.getInstance().getUrlList().containsKey(mBlockId + "-" + mPosition)) {
                        for (Map.Entry<String, String> entry : AlvaVexSingletonManager.getInstance().getUrlList().entrySet()) {
                            // Keys are split at "-" and compared part by part, so "b7-2" matches
                            // only mBlockId "b7" with mPosition 2.
                            String[] split = entry.getKey().split("-");
                            if (mPosition == Integer.parseInt(split[1]) && mBlockId.equals(split[0])) {
                                mWebView.loadUrl(entry.getValue());
                                break;
                            }
                        }
                    } else {
                        mWebView.loadUrl(uriString);
                    }
                } else {
                    mWebView.loadUrl(uriString);
                }
            }
        } else if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && (mUri.getScheme().equals("http") || mUri.getScheme().equals(("https")) || mUri.getScheme().equals("www"))) {
            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf") && (mUri.getScheme().equals("http") || mUri.getScheme().equals(("https")) || mUri.getScheme().equals("www")) && mMibAssetsPath != null) {
                // The download runs only when an assets path has been set through
                // setMibAssetsPath.
                AlvaVexDownloadFileUtils.getInstance().downloadFile(context, mUri.toString(), mMibAssetsPath, pdfViewPager, null);
            }
            mGestureDetector = new GestureDetector(context, new WebViewTapListener());
            // The listener returns the detector's result, so single taps on remote PDFs and double
            // taps are consumed and other events reach the pager.
            pdfViewPager.setOnTouchListener((v, event) -> mGestureDetector.onTouchEvent(event));
        }
        // Either flag wraps the view in a centered RelativeLayout sized to the whole display, with
        // the metrics read once here. On a 1080 x 1920 pixel display, the inner view gets 1080 x
        // 1920 whatever the block's own size.
        if (isScalePageToFit() || isResizeOnRotate()) {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayout.setLayoutParams(layoutParams);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
            innerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
                pdfViewPager.setLayoutParams(innerLayoutParams);
                relativeLayout.addView(pdfViewPager);
            } else {
                mWebView.setLayoutParams(innerLayoutParams);
                relativeLayout.addView(mWebView);
            }

            return relativeLayout;
        }
        // Without wrapping, the created view is returned directly.
        if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1).equals("pdf")) {
            return pdfViewPager;
        } else {
            return mWebView;
        }
    }

    /**
     * true runs JS_INSIDE and false runs JS_SAFEZONE in the current page; before getView, or for a
     * PDF block, nothing happens.
     */
    public void notifyInView(boolean inView) {
        if (mWebView != null) {
            if (inView) {
                mWebView.loadUrl(JS_INSIDE);
            } else {
                mWebView.loadUrl(JS_SAFEZONE);
            }
        }
    }

    /**
     * Lifecycle calls go only to the WebView; the PDF viewer gets none.
     */
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void refreshView() {
        // Reload the starting URL with the session token appended
        if (getAllowAdditionalParameters() == 1) {
            // mLoginPreferences is set only by getView, so before the first getView this does
            // nothing; a saved search URL is not considered here.
            if (mLoginPreferences != null) {
                if (mLoginPreferences.getSessionTokenKey() != null && mLoginPreferences.getSessionTokenKey().length() > 0
                        && mLoginPreferences.getSessionToken() != null && mLoginPreferences.getSessionToken().length() > 0
                        && mWebView != null) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put(mLoginPreferences.getSessionTokenKey(), mLoginPreferences.getSessionToken());
                    mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(mUri.toString(), hashMap));
                }
            }
        }
    }

    /**
     * getView reads this to create the WebView and the ChromeClient, so set it before getView.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setAllowAdditionalParameters(int allowAdditionalParameters) {
        mAllowAdditionalParameters = allowAdditionalParameters;
    }

    public void setBlockId(String blockId) {
        mBlockId = blockId;
    }

    public void setBlockTouch(boolean blockTouch) {
        mBlockTouch = blockTouch;
    }

    public void setMibAssetsPath(String mibAssetsPath) {
        mMibAssetsPath = mibAssetsPath;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public boolean isResizeOnRotate() {
        return mResizeOnRotate;
    }

    public boolean isScalePageToFit() {
        return mScalePageToFit;
    }


    public void setResizeOnRotate(boolean resizeOnRotate) {
        mResizeOnRotate = resizeOnRotate;
    }

    public void setScalePageToFit(boolean scalePageToFit) {
        mScalePageToFit = scalePageToFit;
    }

    public void setTransparencyFlag(int transparencyFlag) {
        mTransparencyFlag = transparencyFlag;
    }

    /**
     * Field order here must match readFromParcel, and booleans are written as one byte, 1 or 0.
     * The activity, block id, position, touch blocking and assets path are not written, so a
     * rebuilt block starts with null, -1 and false for them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        dest.writeByte((byte) (mScalePageToFit ? 1 : 0));
        dest.writeByte((byte) (mResizeOnRotate ? 1 : 0));
        dest.writeInt(mTransparencyFlag);
        dest.writeInt(mAllowAdditionalParameters);
    }

    private HtmlBlock(Parcel in) {
        super();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        // Any positive byte reads as true, matching the 1 written for true.
        mScalePageToFit = in.readByte() > 0 ? true : false;
        mResizeOnRotate = in.readByte() > 0 ? true : false;
        mTransparencyFlag = in.readInt();
        mAllowAdditionalParameters = in.readInt();
    }
}
