/*
 * Keeps a fragment and two login state strings, builds the Facebook authorize redirect URI from
 * the SDK application id, and finishes the fragment's activity with a result.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;

public final class FacebookLoginHelper {

    public String pendingState;
    public String callbackId;

    public Fragment fragment;

    public FacebookLoginHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public static String getAuthorizeRedirectUri() {
        return new StringBuilder("fb").append(FacebookSdk.getApplicationId()).append("://authorize").toString();
    }

    public final void finishWithResult(int resultCode, Intent intent) {
        // A fragment that is not added has no activity to finish, so the result is dropped.
        if (!fragment.isAdded()) {
            return;
        }

        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.setResult(resultCode, intent);
            activity.finish();
        }
    }
}
