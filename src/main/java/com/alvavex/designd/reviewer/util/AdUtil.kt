/*
 * Loads interstitial and rewarded ads on the activity's UI thread, shows each one as soon as it
 * loads, and records the result in AppPreferences. An interstitial clears pushes and raises the
 * video-ad frequency counter. A rewarded ad clears pushes, resets that counter and adds each
 * earned reward to a running total. Failed loads are ignored, so nothing is shown and no
 * preference changes.
 */
package com.alvavex.designd.reviewer.util

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.preferences.AppPreferences

fun showInterstitialAd(activity: Activity?){
    val adRequest = AdRequest.Builder().build()

    // A null activity does nothing.
    activity?.runOnUiThread { loadInterstitialAd(activity, adRequest) }
}

fun showRewardedAd(activity: Activity?){
    val adRequest = AdRequest.Builder().build()

    activity?.runOnUiThread { loadRewardedAd(activity, adRequest) }
}

private fun loadInterstitialAd(activity: Activity, adRequest: AdRequest) {
    InterstitialAd.load(
        activity,
        activity.resources.getString(R.string.interstitial_adMob_ad_unit_id),
        adRequest,
        object : InterstitialAdLoadCallback() {

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAd.show(activity)
                AppPreferences.removePushes()
                AppPreferences.frequencyToShowVideoAd += 1
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {}
        }
    )
}

private fun loadRewardedAd(activity: Activity, adRequest: AdRequest){
    RewardedAd.load(
        activity,
        activity.resources.getString(R.string.rewarded_adMob_ad_unit_id),
        adRequest,
        object : RewardedAdLoadCallback() {

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                // The lambda runs only when a reward is earned, but the preference updates below
                // run once show is called.
                rewardedAd.show(activity) { rewardItem ->
                    accumulateRewardedItems(rewardItem)
                }
                AppPreferences.removePushes()
                AppPreferences.removeFrequencyToShowVideoAd()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {}
        })
}

/**
 * Example: a stored total of 5 plus a reward amount of 10 stores 15.
 */
private fun accumulateRewardedItems(rewardItem: RewardItem){
    var currentTotal = AppPreferences.rewardedItems
    currentTotal += rewardItem.amount
    AppPreferences.rewardedItems = currentTotal
}
