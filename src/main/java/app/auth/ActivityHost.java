/*
 * Lets code reach an activity and start another activity for a result.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

public interface ActivityHost {
    Activity getHostActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
