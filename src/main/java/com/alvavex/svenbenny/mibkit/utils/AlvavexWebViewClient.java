package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's web pages: the login dialog's sign-in page and HtmlBlock's content.
 * When the sign-in service sends the WebView to its signed-in address, the session carried in that
 * address is stored in LoginPreferences and exit-login is set; onPageFinished of the login dialog
 * then closes the login. For an HtmlBlock at a position, the page it last finished is kept in
 * AlvaVexSingletonManager's URL list under "blockId-position", where the block finds it again.
 * A link the page follows goes to LinkUtil, which acts on the app's own schemes; http, https, share
 * and unknown links load in the page.
 */
public class AlvavexWebViewClient extends WebViewClient {

    /** Path the sign-in service redirects to once a user is signed in. */
    private static final String SIGNED_IN_PATH = "sessions/signed_in";

    private final Context mContext;
    private final int mPosition;
    private final String mBlockId;

    public AlvavexWebViewClient(Context context, int allowAdditionalParameters, int position, String blockId) {
        mContext = context;
        mPosition = position;
        mBlockId = blockId;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path != null && path.endsWith(SIGNED_IN_PATH) && uri.getQueryParameter("session_token") != null) {
            LoginPreferences loginPreferences = new LoginPreferences(mContext);
            loginPreferences.saveSession(uri.getQueryParameter("session_token"),
                    uri.getQueryParameter("session_token_key"),
                    uri.getQueryParameter("role"),
                    Integer.parseInt(uri.getQueryParameter("mib_count")),
                    Integer.parseInt(uri.getQueryParameter("pushes_left")),
                    Long.parseLong(uri.getQueryParameter("trial_expiry")),
                    Integer.parseInt(uri.getQueryParameter("ad_frequency")));
            loginPreferences.saveExitLogin(true);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return LinkUtil.handle(Uri.parse(url), mContext);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mPosition != -1 && mBlockId != null) {
            AlvaVexSingletonManager.getInstance().getUrlList().put(mBlockId + "-" + mPosition, url);
        }
    }
}
