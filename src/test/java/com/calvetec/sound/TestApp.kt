/*
 * Helpers the Robolectric tests share: start() resets process-wide state and builds MainActivity,
 * and the rest drive the app as a user or the system would. played fills through
 * ShadowMediaPlayer's media-info provider, and spoken() reads the newest TextToSpeech shadow, so
 * tests check sound without any audio output. Every helper that posts work ends with idle().
 * start() must run before played, blocks or openSettings are used.
 */
package com.calvetec.sound

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.appodeal.ads.Appodeal
import com.calvetec.sound.viev.viewReactionBlock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** What the tests share: the app started as its users start it, and what it plays or speaks. */
object TestApp {
    /**
     * Getters, not stored values, because Robolectric gives each test a new application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("mysettings", 0)
    val played = mutableListOf<DataSource>()
    lateinit var controller: ActivityController<MainActivity>

    /** Starts MainActivity on a fresh process state; every clip that a player opens is recorded. */
    fun start(): MainActivity {
        // These fields outlive a single test, so each start resets them.
        MainActivity.adCounter = 0
        ForegroundService.isActive = false
        listOf(Appodeal.INTERSTITIAL, Appodeal.REWARDED_VIDEO).forEach { Appodeal.setLoaded(it, false) }
        played.clear()
        // Records each data source a player is given and reports it 100 ms long with no
        // preparation delay, so a clip finishes within one idle().
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(100, 0) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().also { idle() }
    }

    /** Runs what the main thread has queued, animations included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Opens the settings screen of the main screen's block at that index through its gear. */
    fun openSettings(activity: MainActivity, block: Int): View {
        blocks(activity)[block].view<View>(R.id.setAudio).performClick()
        idle()
        return activity.findViewById(R.id.flContainer)
    }

    /**
     * The android.resource URI form the tests compare played raw clips against.
     */
    fun clip(raw: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$raw")

    fun spoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /** The main screen's reaction blocks, in their order on screen. */
    fun blocks(activity: MainActivity): List<viewReactionBlock> {
        // The blocks share a parent with turnOnLayout; other children of that parent are filtered
        // out.
        val column = activity.findViewById<ViewGroup>(R.id.turnOnLayout).parent as ViewGroup
        return (0 until column.childCount).map { column.getChildAt(it) }.filterIsInstance<viewReactionBlock>()
    }

    fun <T : View> View.view(id: Int): T = findViewById(id)

    /** Sends the sticky battery state, as the system does on every change. */
    fun battery(level: Int, status: Int) {
        // Sticky, so a receiver registered later still gets the latest state; with a scale of 100
        // the level is the percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status))
        idle()
    }
}
