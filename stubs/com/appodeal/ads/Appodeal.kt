// Stand-in for the Appodeal ad SDK, which no registry here serves: it loads and shows no real ad.
// It holds only what AdManager and MainActivity call. No ad type is loaded until a test marks it
// with setLoaded; showing a loaded rewarded video reports it shown, finished and then closed once
// show has returned, and a shown ad is no longer loaded.
package com.appodeal.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoShown()
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoFinished(amount: Double, currency: String)
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
    fun onRewardedVideoClicked()
}

object Appodeal {
    const val INTERSTITIAL = 1
    const val REWARDED_VIDEO = 2
    const val BANNER = 4
    const val BANNER_VIEW = 8

    private val loaded = mutableSetOf<Int>()
    /** The callbacks the app set last, which a test may call as the SDK would. */
    var rewardedCallbacks: RewardedVideoCallbacks? = null
        private set

    /** Initialization has nothing to wait for here, so it reports finished at once. */
    fun initialize(activity: Activity, appKey: String, adType: Int, callback: () -> Unit) = callback()

    /** The stand-in shows no banner, so the view is never filled. */
    fun setBannerViewId(id: Int) {}

    fun isLoaded(adType: Int) = adType in loaded

    /** For tests only: marks an ad type loaded or not, as a network would. */
    fun setLoaded(adType: Int, isLoaded: Boolean) {
        if (isLoaded) loaded.add(adType) else loaded.remove(adType)
    }

    fun show(activity: Activity, adType: Int): Boolean {
        if (!loaded.remove(adType)) return false
        if (adType == REWARDED_VIDEO) {
            // All three callbacks run in one posted task, always with finished true; the real SDK
            // reports them as the user watches, and the user may close the ad early.
            Handler(Looper.getMainLooper()).post {
                rewardedCallbacks?.onRewardedVideoShown()
                rewardedCallbacks?.onRewardedVideoFinished(1.0, "")
                rewardedCallbacks?.onRewardedVideoClosed(true)
            }
        }
        return true
    }

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) {
        rewardedCallbacks = callbacks
    }
}
