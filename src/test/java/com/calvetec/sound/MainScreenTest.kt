/*
 * Robolectric tests of the main screen that MainActivity shows in flContainer, each starting the
 * app afresh through TestApp.start(). They press the tracking button and follow the
 * ForegroundService it starts, change the auto-volume controls, open the store and privacy links,
 * and check the reaction blocks, including the ones locked behind an ad. Preferences are read
 * straight from the shared file, so each check sees what the screen saved. The Appodeal stub's
 * loaded flags decide whether a rewarded ad can unlock a block.
 */
package com.calvetec.sound

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.appodeal.ads.Appodeal
import com.calvetec.sound.TestApp.app
import com.calvetec.sound.TestApp.blocks
import com.calvetec.sound.TestApp.idle
import com.calvetec.sound.TestApp.prefs
import com.calvetec.sound.TestApp.view
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it follows the activity after a test starts the app a second time.
     */
    private val screen get() = activity.findViewById<View>(R.id.flContainer)

    @Before
    fun start() {
        activity = TestApp.start()
    }

    @Test
    fun startShowsMainScreenWithAdsAndAnalytics() {
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.flContainer) is MainFragment)
        // adManager is reached through the class, so this checks it was bound to the newest
        // activity.
        assertSame(activity, MainActivity.adManager.act)
        // Must only run without throwing; no result is checked.
        MainActivity.analytics.logEvent("test", "key", 1)
        assertEquals(activity.getString(R.string.activation_text), screen.view<TextView>(R.id.turnOnDescription).text)
    }

    @Test
    fun trackingButtonStartsAndStopsTheService() {
        val button = screen.view<View>(R.id.turnOnLayout)
        val description = screen.view<TextView>(R.id.turnOnDescription)
        // Drains every activity started so far and counts only the battery-optimization requests,
        // so it is called once, at the end.
        val optimizationRequests = { generateSequence { shadowOf(activity).nextStartedActivity }
            .count { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS } }

        button.performClick()
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Robolectric doesn't run a started service itself, so the test builds one from the intent
        // the button sent and runs onCreate and onStartCommand.
        val service = Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(ForegroundService.isActive)
        assertEquals(activity.getString(R.string.notify_content_text),
            shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))
        assertEquals(activity.getString(R.string.deactivation_text), description.text)
        assertEquals(R.drawable.turn_on_img, shadowOf(screen.view<ImageView>(R.id.turnOnButton).drawable).createdFromResId)

        button.performClick()
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Under Robolectric the stop request only records the intent, so the test expects the
        // battery receiver gone only after destroy() runs the service's own code.
        service.destroy()
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))
        assertEquals(activity.getString(R.string.activation_text), description.text)

        button.performClick()
        // The first and third presses both started tracking, and each asked once to ignore battery
        // optimizations: 2.
        assertEquals(2, optimizationRequests())
    }

    @Test
    fun autoVolumeSwitchAndLevelAreSavedOnRelease() {
        screen.view<Switch>(R.id.autoVolumeSwitchView).performClick()
        // Read with default true, so false proves the click saved the switched-off state.
        assertFalse(prefs.getBoolean(activity.getString(R.string.pp_auto_volume_state), true))

        val seekBar = screen.view<SeekBar>(R.id.volumeSeekBar)
        seekBar.progress = 30
        assertEquals("30%", screen.view<TextView>(R.id.volumeText).text)
        // Moving the bar changes only the label; the level is saved when the touch ends.
        assertFalse(prefs.contains(activity.getString(R.string.pp_auto_volume_progress)))
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(30, prefs.getInt(activity.getString(R.string.pp_auto_volume_progress), 0))
    }

    @Test
    fun rateUsOpensTheStorePageAndPrivacyPolicyToastsWithoutABrowser() {
        val rateUrl = activity.getString(R.string.rate_url)
        // A fake store activity resolves the rate URL; nothing is registered for the privacy link.
        val store = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)), store)

        screen.view<View>(R.id.expand_button_RateUs).performClick()
        assertEquals(rateUrl, shadowOf(activity).nextStartedActivity.dataString)

        screen.view<View>(R.id.expand_button_PP).performClick()
        // With no app to handle the privacy URL, no activity starts and a toast says so.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No application found to open URL", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reactionBlocksShowTheirSettingsSaveTheirSwitchAndOpenTheirSettingsScreen() {
        // Written before a second start, so the new main screen is built from these values.
        prefs.edit().putInt("charge_off_type_state", 2).putInt("slot_2_currentPercent", 45).commit()
        activity = TestApp.start()
        // The blocks, in order: charge on, charge off, fully charged, slot 1 (skipped here), slot
        // 2.
        val (chargeOn, chargeOff, full, _, slot2) = blocks(activity)

        assertEquals(activity.getString(R.string.title_charge_on), chargeOn.view<TextView>(R.id.mainTitle).text)
        assertEquals(activity.getString(R.string.checkbox_default), chargeOn.view<TextView>(R.id.firstTextsecondFlashlight).text)
        assertEquals(activity.getString(R.string.checkbox_text), chargeOff.view<TextView>(R.id.firstTextsecondFlashlight).text)
        assertEquals("45%", slot2.view<TextView>(R.id.hidePercentText).text)
        // The fully charged block starts switched off.
        assertFalse(full.view<Switch>(R.id.switch_isActive).isChecked)

        chargeOff.view<Switch>(R.id.switch_isActive).performClick()
        assertFalse(prefs.getBoolean("charge_off_isActive", true))

        full.view<View>(R.id.setAudio).performClick()
        idle()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.flContainer) as ItemFragment
        assertEquals("fully_charged", settings.name)
        // The gear opens ItemFragment for that block's name; 2 is the clip list key the test
        // expects for fully_charged.
        assertEquals(2, settings.keyForAudioClipList)
    }

    @Test
    fun adLockedBlockIsUnlockedByARewardedAd() {
        // Index 3 is the slot_1 block, locked on a fresh start, so its switch is hidden.
        val slot = blocks(activity)[3]
        val switch = slot.view<Switch>(R.id.switch_isActive)
        assertFalse(switch.isShown)

        slot.view<View>(R.id.main_constraintLayout).performClick()
        assertEquals(activity.getString(R.string.toast_ad_not_loaded), ShadowToast.getTextOfLatestToast())
        // No rewarded ad is loaded, so the block stays locked.
        assertTrue(prefs.getBoolean("slot_1_isUnlocked", true))

        // Once marked loaded, the stub's show() posts the reward callbacks, which idle() then
        // runs.
        Appodeal.setLoaded(Appodeal.REWARDED_VIDEO, true)
        slot.view<View>(R.id.main_constraintLayout).performClick()
        idle()
        assertFalse(prefs.getBoolean("slot_1_isUnlocked", true))
        assertTrue(switch.isShown)
        assertEquals(View.GONE, slot.view<View>(R.id.adImage).visibility)
    }

    @Test
    fun lockedBlockSwitchSnapsBackOffAndOffersTheAd() {
        // Index 4 is slot 2, still locked: turning its switch on is undone, nothing is saved, and
        // the ad toast shows.
        val switch = blocks(activity)[4].view<Switch>(R.id.switch_isActive)
        switch.isChecked = true
        assertFalse(switch.isChecked)
        assertFalse(prefs.contains("slot_2_isActive"))
        assertEquals(activity.getString(R.string.toast_ad_not_loaded), ShadowToast.getTextOfLatestToast())
    }
}
