/*
 * Robolectric tests of the top-level view helpers and of AdManager, using views made in the test
 * instead of the app's layouts. They cover tint and text colours, the popup dialog, the app
 * locale, toasts, the ad-gated view whose clicks wait for a loaded ad, the switch that turns on
 * only when allowed, and the rewarded and interstitial paths. Those paths go through the Appodeal
 * stub, and some tests fire its callbacks by hand.
 */
package com.calvetec.sound

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.appodeal.ads.Appodeal
import com.calvetec.sound.TestApp.app
import com.calvetec.sound.TestApp.idle
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ViewHelperTest {
    private lateinit var activity: MainActivity
    private val green get() = ColorStateList.valueOf(app.getColor(R.color.green))

    @Before
    fun start() {
        activity = TestApp.start()
    }

    @Test
    fun colourAndTintHelpersApplyTheColour() {
        val icon = ImageView(activity)
        icon.setTintColor(R.color.green)
        icon.setBackgroundTintColor(R.color.green)
        icon.setTintForegroundColor(R.color.green)
        // Each helper sets its own tint list, and all three become green.
        assertEquals(listOf(green, green, green), listOf(icon.imageTintList, icon.backgroundTintList, icon.foregroundTintList))
        updateEnableIconColor(false, icon)
        // false tints the icon gray.
        assertEquals(ColorStateList.valueOf(app.getColor(R.color.gray)), icon.imageTintList)
        val text = TextView(activity).apply { setColor(R.color.green) }
        assertEquals(green.defaultColor, text.currentTextColor)
    }

    @Test
    fun popupLocaleAndToastHelpers() {
        val dialog = createPopupWindow(activity, R.layout.audio_clip_item)
        assertNotNull(dialog.findViewById<View>(R.id.clip_item))
        // The dialog window fills the screen's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)

        changeLocale(Locale.FRENCH)
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The app locale is process-wide, so it is reset before later tests run.
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())

        showToast(activity, R.string.toast_ad_skip)
        assertEquals(activity.getString(R.string.toast_ad_skip), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adGatedViewShowsTheCounterAndTakesOneClickPerLoad() {
        // Three new views: the clickable view, the ad badge and the loader.
        val (view, adsView, loader) = List(3) { View(activity) }
        val icon = ImageView(activity)
        val counter = TextView(activity)
        var clicks = 0
        val loaded = MutableStateFlow(false)
        // With 3 and 1 the counter will read 1/3; the click action waits until loaded turns true.
        updateAdsView(activity.lifecycleScope, loaded, { false }, { clicks++ }, 3, 1, view, adsView, icon, counter, loader)
        idle()
        view.performClick()
        assertEquals(0, clicks)
        // Not loaded yet: the click runs nothing and the loader shows.
        assertEquals(View.VISIBLE, loader.visibility)

        loaded.value = true
        idle()
        assertEquals("1/3", counter.text)
        assertEquals(R.drawable.multi_ad_icon, shadowOf(icon.drawable).createdFromResId)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), listOf(adsView.visibility, icon.visibility, loader.visibility))
        view.performClick()
        view.performClick()
        // Each load allows one click, so the second click runs nothing.
        assertEquals(1, clicks)

        // With 1 and 0 instead of 3 and 1, the counter hides and the single-ad icon replaces the
        // multi-ad one.
        updateAdsView(true, { clicks++ }, 1, 0, view, adsView, icon, counter, loader)
        assertEquals(View.GONE, counter.visibility)
        assertEquals(R.drawable.ad_icon, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun guardedSwitchTurnsOnOnlyWhenAllowed() {
        val switch = Switch(activity).apply { isChecked = true }
        var turnedOn: Boolean? = null
        turnOn(switch, true, { true }, { turnedOn = it }, R.string.toast_ad_not_loaded)
        // When allowed, the callback gets true.
        assertEquals(true, turnedOn)

        turnedOn = null
        turnOn(switch, true, { false }, { turnedOn = it }, R.string.toast_ad_not_loaded)
        assertEquals(null, turnedOn)
        assertFalse(switch.isChecked)
        // When refused, the switch goes back off, the callback isn't called and the toast shows.
        assertEquals(activity.getString(R.string.toast_ad_not_loaded), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rewardedAdClosedBeforeItsEndGrantsNothingToastsAndTellsTheCaller() {
        var (earned, closed) = false to false
        Appodeal.setLoaded(Appodeal.REWARDED_VIDEO, true)
        MainActivity.adManager.showRewardedAd(object : AdManagerCallback {
            override fun userEarnedReward() { earned = true }
            override fun userRewardedAdClosed() { closed = true }
        })
        Appodeal.rewardedCallbacks!!.onRewardedVideoShown()
        // Fired by hand as a user who closes early: shown, then closed with false and no
        // onRewardedVideoFinished.
        Appodeal.rewardedCallbacks!!.onRewardedVideoClosed(false)
        assertFalse(earned)
        assertTrue(closed)
        assertEquals(activity.getString(R.string.toast_ad_skip), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun interstitialShowsOnlyOnEveryOtherRequestAndOnlyWhenLoaded() {
        val ads = MainActivity.adManager
        ads.showInterstitial()
        ads.showInterstitial()
        // With nothing loaded, each request only counts, so two requests leave the counter at 2.
        assertEquals(2, MainActivity.adCounter)
        Appodeal.setLoaded(Appodeal.INTERSTITIAL, true)
        ads.showInterstitial()
        // With the counter at 2 and an ad loaded, the request shows the ad, which the stub then
        // unloads, and resets the counter to 0.
        assertEquals(0, MainActivity.adCounter)
        assertFalse(Appodeal.isLoaded(Appodeal.INTERSTITIAL))
        Appodeal.setLoaded(Appodeal.INTERSTITIAL, true)
        ads.showInterstitial()
        // The next request only counts, so the ad stays loaded.
        assertTrue(Appodeal.isLoaded(Appodeal.INTERSTITIAL))
    }
}
