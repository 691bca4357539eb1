/*
 * Robolectric tests of ItemFragment, the per-block settings screen, which each test reaches by
 * pressing a block's gear through TestApp.openSettings. They pick a reaction type (default clip,
 * custom file or spoken text), unlock a clip with a rewarded ad, grant the audio permission and
 * return a picked file, type text, move the percentage bar, recreate the activity, and leave
 * again. Each change is checked in the shared preferences under the block's prefix, such as
 * charge_on_ or slot_1_. idle() runs the queued fragment transactions, animations and ad callbacks
 * before a view is read.
 */
package com.calvetec.sound

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.appodeal.ads.Appodeal
import com.calvetec.sound.TestApp.app
import com.calvetec.sound.TestApp.clip
import com.calvetec.sound.TestApp.idle
import com.calvetec.sound.TestApp.openSettings
import com.calvetec.sound.TestApp.played
import com.calvetec.sound.TestApp.prefs
import com.calvetec.sound.TestApp.spoken
import com.calvetec.sound.TestApp.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** ItemFragment, opened through a block's gear on the main screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, because the application exists only while a test runs.
     */
    private val green get() = app.getColor(R.color.green)

    @Before
    fun start() {
        activity = TestApp.start()
    }

    private fun exit(screen: View) {
        screen.view<View>(R.id.exit).performClick()
        // Runs the transaction back to the main screen and any interstitial work the exit started.
        idle()
    }

    @Test
    fun reactionTypeIsSavedAndRestoredWithOnePanelOpenAndItsLabelGreen() {
        // Index 0 is charge_on; on a fresh state its default-sound panel is open with a green
        // label.
        var screen = openSettings(activity, 0)
        assertTrue(screen.view<View>(R.id.expandable_defoultSounds).isShown)
        assertEquals(green, screen.view<TextView>(R.id.default_text).currentTextColor)

        screen.view<View>(R.id.voice_card_view).performClick()
        idle()
        // The voice card chooses the text type, saved as 2.
        assertEquals(2, prefs.getInt("charge_on_type_state", 0))
        assertFalse(screen.view<View>(R.id.expandable_defoultSounds).isShown)
        exit(screen)
        // Reopening rebuilds the screen from preferences, so only the text panel is open and only
        // its label is green.
        screen = openSettings(activity, 0)
        assertTrue(screen.view<View>(R.id.expandable_text).isShown)
        assertFalse(screen.view<View>(R.id.expandable_defoultSounds).isShown)
        assertFalse(screen.view<View>(R.id.settings).isShown)
        assertEquals(green, screen.view<TextView>(R.id.voice_text).currentTextColor)
        assertEquals(app.getColor(R.color.main_text_color), screen.view<TextView>(R.id.default_text).currentTextColor)
    }

    @Test
    fun unlockedClipIsSelectedAndPlayedWhileALockedOneNeedsARewardFirst() {
        val rows = openSettings(activity, 0).view<ViewGroup>(R.id.AudioClipsList)
        // Row 0 is the selected connected clip; row 1 is mew, locked at first.
        val (connected, mew) = (0..1).map { rows.getChildAt(it) }
        assertTrue(connected.view<Switch>(R.id.switchView).isChecked)

        mew.view<View>(R.id.clip_item).performClick()
        // Without a loaded rewarded ad the click shows a toast and unlocks nothing.
        assertEquals(activity.getString(R.string.toast_ad_not_loaded), ShadowToast.getTextOfLatestToast())
        Appodeal.setLoaded(Appodeal.REWARDED_VIDEO, true)
        mew.view<View>(R.id.clip_item).performClick()
        idle()
        // The reward stores the unlock under index 0 and shows the switch, but doesn't select or
        // play the clip.
        assertTrue(prefs.getBoolean("charge_on_DefSoundUnlocked_0", false))
        assertTrue(mew.view<Switch>(R.id.switchView).isShown)
        assertFalse(mew.view<Switch>(R.id.switchView).isChecked)
        assertEquals(emptyList<Any>(), played)

        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every MediaPlayer made from here on, to check that the preview is released.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        mew.view<View>(R.id.clip_item).performClick()
        // A third click selects mew as currentDefSound 0, moves the check off connected and plays
        // the clip.
        assertEquals(0, prefs.getInt("charge_on_currentDefSound", -1))
        assertTrue(mew.view<Switch>(R.id.switchView).isChecked)
        assertFalse(connected.view<Switch>(R.id.switchView).isChecked)
        assertEquals(listOf(clip(R.raw.mew)), played)
        idle()
        // TestApp gives every clip 100 ms, so one second of idle plays it through and the player
        // ends released.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun customSoundAsksForTheAudioPermissionThenSavesThePickedFile() {
        // Index 1 is charge_off.
        val screen = openSettings(activity, 1)
        screen.view<View>(R.id.custom_card_view).performClick()
        assertEquals(READ_MEDIA_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Without READ_MEDIA_AUDIO the card only requests it, and no type is saved.
        assertFalse(prefs.contains("charge_off_type_state"))

        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO)
        screen.view<View>(R.id.custom_card_view).performClick()
        assertEquals(1, prefs.getInt("charge_off_type_state", 0))

        // Presses the song card and returns the picker intent, checking that it asks for audio
        // files.
        val pick = {
            screen.view<View>(R.id.custom_song_cardview).performClick()
            shadowOf(activity).nextStartedActivityForResult.intent.also { assertEquals("audio/*", it.type) }
        }
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/audio/5")))
        assertEquals("content://media/audio/5", prefs.getString("charge_off_userAudioUri", null))
        // The pick also takes a persistable grant, so the file stays readable after restarts.
        assertEquals(Uri.parse("content://media/audio/5"), activity.contentResolver.persistedUriPermissions.single().uri)
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_CANCELED, null)
        // A cancelled pick leaves the saved file as it was.
        assertEquals("content://media/audio/5", prefs.getString("charge_off_userAudioUri", null))
    }

    @Test
    fun openSettingsScreenAndItsChoiceSurviveTheActivityBeingRecreated() {
        openSettings(activity, 1).view<View>(R.id.voice_card_view).performClick()
        // recreate() rebuilds the activity from saved state; the settings fragment and its chosen
        // panel must come back.
        TestApp.controller.recreate()
        idle()
        // The controller holds the new activity; the old reference points at the destroyed one.
        activity = TestApp.controller.get()
        assertEquals("charge_off", (activity.supportFragmentManager.fragments.single() as ItemFragment).name)
        assertTrue(activity.findViewById<View>(R.id.expandable_text).isShown)
    }

    @Test
    fun typedTextIsSavedAndSpokenByThePlayButton() {
        val screen = openSettings(activity, 2)
        screen.view<EditText>(R.id.inputEditText).setText("Battery full")
        // The text is saved as it is typed, with no separate save step.
        assertEquals("Battery full", prefs.getString("fully_charged_userTextReaction", null))
        screen.view<View>(R.id.playText).performClick()
        assertEquals("Battery full", spoken())
    }

    @Test
    fun percentageSeekBarShowsThePercentAndSavesItOnRelease() {
        // false is what a reward leaves in slot_1_isUnlocked, so the restarted screen treats slot
        // 1 as unlocked.
        prefs.edit().putBoolean("slot_1_isUnlocked", false).commit()
        activity = TestApp.start()
        val screen = openSettings(activity, 3)
        val seekBar = screen.view<SeekBar>(R.id.volumeSeekBar)
        // 20 is the percent a slot 1 with no saved value shows.
        assertEquals(20, seekBar.progress)

        seekBar.progress = 70
        assertEquals("70%", screen.view<TextView>(R.id.volumeText).text)
        assertEquals("70%", screen.view<TextView>(R.id.hidePercentText).text)
        // The bar's label and the header percent follow the bar, but saving waits for the touch to
        // end.
        assertFalse(prefs.contains("slot_1_currentPercent"))
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(70, prefs.getInt("slot_1_currentPercent", 0))
    }

    @Test
    fun leavingSettingsReturnsToTheMainScreenWithAnInterstitialOnEveryOtherExit() {
        Appodeal.setLoaded(Appodeal.INTERSTITIAL, true)
        exit(openSettings(activity, 0))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.flContainer) is MainFragment)
        // adCounter starts at 0, so the first exit shows nothing and the ad stays loaded.
        assertTrue(Appodeal.isLoaded(Appodeal.INTERSTITIAL))

        exit(openSettings(activity, 0))
        // The second exit shows it, and the stub unloads a shown ad.
        assertFalse(Appodeal.isLoaded(Appodeal.INTERSTITIAL))
    }
}
