/*
 * Robolectric tests of how the tracking service reacts to battery broadcasts. Each test starts the
 * app, reports 50% discharging, presses the tracking button and runs the ForegroundService it
 * started, so the service's receiver is registered before the test's first battery() call. The
 * tests set reactions in the shared preferences, then check the clips played, the text spoken,
 * toasts and the music stream volume.
 */
package com.calvetec.sound

import android.content.Context
import android.media.AudioManager
import android.os.BatteryManager.BATTERY_STATUS_CHARGING
import android.os.BatteryManager.BATTERY_STATUS_DISCHARGING
import android.os.BatteryManager.BATTERY_STATUS_FULL
import android.view.View
import com.calvetec.sound.TestApp.app
import com.calvetec.sound.TestApp.battery
import com.calvetec.sound.TestApp.clip
import com.calvetec.sound.TestApp.played
import com.calvetec.sound.TestApp.prefs
import com.calvetec.sound.TestApp.spoken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The service started through the main screen's button, fed battery broadcasts. */
@RunWith(RobolectricTestRunner::class)
class ReactionsTest {
    /**
     * A getter, because the application is new for each test.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun startTracking() {
        val activity = TestApp.start()
        // Sent before tracking starts, so the service begins in the discharging state and the
        // first charging broadcast counts as a change.
        battery(50, BATTERY_STATUS_DISCHARGING)
        activity.findViewById<View>(R.id.turnOnLayout).performClick()
        Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * A full disconnect-then-connect cycle, because a repeated charging status alone plays
     * nothing.
     */
    private fun reconnect() {
        battery(50, BATTERY_STATUS_DISCHARGING)
        battery(50, BATTERY_STATUS_CHARGING)
    }

    @Test
    fun chargerConnectedPlaysItsClipSoundOrText() {
        battery(50, BATTERY_STATUS_CHARGING)
        // With nothing set, charge_on plays its default connected clip.
        assertEquals(listOf(clip(R.raw.connected)), played)

        prefs.edit().putInt("charge_on_type_state", 1).putString("charge_on_userAudioUri", "content://media/audio/7").commit()
        reconnect()
        // Type 1 plays the file saved in charge_on_userAudioUri.
        assertEquals(DataSource.toDataSource("content://media/audio/7"), played.last())

        prefs.edit().putInt("charge_on_type_state", 2).putString("charge_on_userTextReaction", "Charging now").commit()
        reconnect()
        assertEquals("Charging now", spoken())

        prefs.edit().putInt("charge_on_type_state", 0).putBoolean("charge_on_isActive", false).commit()
        played.clear()
        reconnect()
        // With charge_on switched off, the cycle plays only the disconnect half, charge_off's
        // default clip.
        assertEquals(listOf(clip(R.raw.disconnected)), played)
    }

    @Test
    fun chargerDisconnectedPlaysItsReaction() {
        battery(50, BATTERY_STATUS_CHARGING)
        // charge_off_currentDefSound 7 selects anime_disconnected, as the next assertion shows.
        prefs.edit().putInt("charge_off_currentDefSound", 7).commit()
        battery(50, BATTERY_STATUS_DISCHARGING)
        assertEquals(clip(R.raw.anime_disconnected), played.last())
    }

    @Test
    fun fullyChargedReactsOnceEachTimeTheLevelReaches100WhenSwitchedOn() {
        battery(100, BATTERY_STATUS_FULL)
        // fully_charged is off by default, so reaching 100 plays nothing.
        assertEquals(emptyList<DataSource>(), played)

        prefs.edit().putBoolean("fully_charged_isActive", true).commit()
        battery(99, BATTERY_STATUS_FULL)
        battery(100, BATTERY_STATUS_FULL)
        battery(100, BATTERY_STATUS_FULL)
        // 99 then 100 twice: only the step to 100 plays, and it plays once.
        assertEquals(listOf(clip(R.raw.fullycharged)), played)
    }

    @Test
    fun percentageSlotReactsOnlyOnItsExactPercentWhenSwitchedOn() {
        battery(40, BATTERY_STATUS_DISCHARGING)
        assertEquals(emptyList<DataSource>(), played)

        prefs.edit().putBoolean("slot_2_isActive", true).putInt("slot_2_type_state", 2)
            .putString("slot_2_userTextReaction", "Forty").commit()
        battery(41, BATTERY_STATUS_DISCHARGING)
        // 41 and 39 pass 40 by; only a broadcast at exactly 40 speaks.
        battery(39, BATTERY_STATUS_DISCHARGING)
        assertNull(spoken())
        battery(40, BATTERY_STATUS_DISCHARGING)
        assertEquals("Forty", spoken())
    }

    @Test
    fun repeatedStatusStaysSilent() {
        battery(50, BATTERY_STATUS_CHARGING)
        battery(51, BATTERY_STATUS_CHARGING)
        // The same status at a new level plays nothing more.
        assertEquals(listOf(clip(R.raw.connected)), played)
    }

    @Test
    fun emptyTextReactionToastsAndSpeaksTheDefaultWords() {
        // A blank text counts as empty.
        prefs.edit().putInt("charge_on_type_state", 2).putString("charge_on_userTextReaction", " ").commit()
        battery(50, BATTERY_STATUS_CHARGING)
        assertEquals(app.getString(R.string.text_input_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.def_voice_text_charge_on), spoken())
    }

    @Test
    fun autoVolumeSetsItsShareOfTheMaximumAndNothingWhenOff() {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        prefs.edit().putInt(app.getString(R.string.pp_auto_volume_progress), 40).commit()
        battery(50, BATTERY_STATUS_CHARGING)
        // Integer division: with a maximum of 15, 40% gives 15 * 40 / 100 = 6.
        assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        prefs.edit().putBoolean(app.getString(R.string.pp_auto_volume_state), false).commit()
        battery(50, BATTERY_STATUS_DISCHARGING)
        // With auto volume off, the volume set before the broadcast stays at 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
