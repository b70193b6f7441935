package com.alvavex.designd.reviewer.util

import android.app.Activity
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.alvavex.designd.reviewer.R
import rx.Observable
import rx.subjects.PublishSubject
import java.lang.ref.WeakReference

// Utility for asking for data collection
private var userConsentForDataCollectionSubject: PublishSubject<Boolean>? = null
// The activity whose dialog asks; a dialog lost with its activity is asked anew.
private var userConsentActivity: WeakReference<Activity>? = null
fun Activity.getUserConsentForDataCollection(): Observable<Boolean> {
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
    if (!sharedPrefs.contains("allow_data_collection")) {
        // While the first dialog is unanswered and shown, later callers share its subject, so only
        // one dialog is shown.
        if (userConsentForDataCollectionSubject != null && userConsentActivity?.get()?.isDestroyed == false) {
            return userConsentForDataCollectionSubject!!
        }
        userConsentForDataCollectionSubject = PublishSubject.create()
        userConsentActivity = WeakReference(this)

        val alertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.dialog_allow_data_collection_title)
                .setMessage(R.string.dialog_allow_data_collection_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    sharedPrefs.edit().putBoolean("allow_data_collection", true).apply()
                    // The choice is stored before it is emitted, so later calls take the
                    // stored-answer branch.
                    userConsentForDataCollectionSubject?.onNext(true)
                    userConsentForDataCollectionSubject?.onCompleted()
                }
                .setNegativeButton(R.string.no) { _, _ ->
                    sharedPrefs.edit().putBoolean("allow_data_collection", false).apply()
                    userConsentForDataCollectionSubject?.onNext(false)
                    userConsentForDataCollectionSubject?.onCompleted()
                }
                .setCancelable(false)

        // Completes subscribers on any dismissal; after a button press the subject has already
        // completed. A dialog dismissed unanswered is asked anew on the next call.
        alertDialog.setOnDismissListener {
            userConsentForDataCollectionSubject?.onCompleted()
            userConsentForDataCollectionSubject = null
        }
        alertDialog.show()
        // A PublishSubject replays nothing, so callers must subscribe before the user answers.
        return userConsentForDataCollectionSubject!!
    } else {
        // Emits the stored answer once and completes; the false default is not reached because the
        // key exists.
        return Observable.just(sharedPrefs.getBoolean("allow_data_collection", false))
    }
}
