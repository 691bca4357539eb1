/*
 * Wraps Appodeal interstitial, rewarded-video and banner ads for one activity. Construction
 * initializes all three ad types and shows the banner once its initialization completes.
 * showInterstitial uses the shared MainActivity.adCounter to decide when an interstitial may
 * appear. showRewardedAd stores the caller's callback in a companion field so that the
 * rewarded-video listener can report a completed or skipped video.
 */
package com.calvetec.sound

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks

class AdManager(_con: Context, _act: Activity)  {

    val appKey = "YOUR_APPODEAL_APP_KEY"


    companion object {
        /**
         * Shared by every AdManager instance and overwritten on each rewarded request, so only the
         * most recent caller is notified.
         */
        lateinit var callbackStatic: AdManagerCallback
    }

    lateinit var con: Context
    lateinit var act: Activity

    fun initAds() {

        Appodeal.initialize(act, appKey, Appodeal.INTERSTITIAL) {}
        Appodeal.initialize(act, appKey, Appodeal.REWARDED_VIDEO) {}
        Appodeal.initialize(act, appKey, Appodeal.BANNER) { Appodeal.show(act, Appodeal.BANNER_VIEW) }

    }

    /**
     * This block runs after appKey has been initialized, and con and act are assigned before
     * initAds uses act.
     */
    init {
        con = _con
        act = _act

        initAds()
    }

    fun showRewardedAd(callback: AdManagerCallback) {
        showRewardedAppodeal(callback)
    }

    fun showInterstitial() {
        // A show needs a count above zero and a loaded ad. Starting from 0, the first call only
        // raises the count to 1; the next call shows an ad if one is loaded, logs the count and
        // resets it to 0.
        if (MainActivity.adCounter > 0 ) {

            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(act, Appodeal.INTERSTITIAL)
                MainActivity.analytics.logEvent("ad_interstitial_appodeal", "click_counter", MainActivity.adCounter)
                MainActivity.adCounter = 0
            } else {
                MainActivity.adCounter++
            }

        } else {
            MainActivity.adCounter++
        }

    }

    /**
     * Returns true once a loaded video starts showing, and false after a not-loaded toast. Each
     * successful show replaces the SDK's rewarded listener.
     */
    fun showRewardedAppodeal(callback: AdManagerCallback): Boolean {
        callbackStatic = callback
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(act, Appodeal.REWARDED_VIDEO)
            Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
                override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                }

                override fun onRewardedVideoFailedToLoad() {
                }

                override fun onRewardedVideoShown() {
                }

                override fun onRewardedVideoShowFailed() {
                }

                // The reward is granted only when the video is watched to its end.
                override fun onRewardedVideoFinished(amount: Double, currency: String) {
                    callbackStatic.userEarnedReward()
                }

                // A finished video has already granted the reward through onRewardedVideoFinished,
                // so only an early close is reported here, with a toast.
                override fun onRewardedVideoClosed(finished: Boolean) {
                    if (!finished) {
                        Toast.makeText(con, R.string.toast_ad_skip, Toast.LENGTH_SHORT).show()
                        callbackStatic.userRewardedAdClosed()
                    }
                }

                override fun onRewardedVideoExpired() {
                }

                override fun onRewardedVideoClicked() {
                }

            })
            MainActivity.analytics.logEvent("ad_rewarded_appodeal", "start_showing", true)
            return true
        }
        Toast.makeText(con, R.string.toast_ad_not_loaded, Toast.LENGTH_SHORT).show()
        return false
    }

}
