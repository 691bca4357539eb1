/*
 * Builds MainActivity as Android would and prints the main screen as text: the tracking label,
 * then for each reaction block its title, any percent, its reaction label and its switch state,
 * then the auto-volume setting. Unlike TestApp.start(), it resets no static state and records no
 * clips, and it asserts nothing.
 */
package com.calvetec.sound

import android.os.Looper
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric builds MainActivity as Android would, and the main screen is printed.
 * Left out of the default test run; `mvn -B -q test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted work, such as ad callbacks, before the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val text = { id: Int, parent: ViewGroup -> parent.findViewById<TextView>(id).text }
        val screen = activity.findViewById<ViewGroup>(R.id.flContainer)
        println("[${text(R.id.turnOnDescription, screen)}]")
        for (block in TestApp.blocks(activity)) {
            val switch = block.findViewById<Switch>(R.id.switch_isActive)
            // A hidden switch marks a block still locked behind an ad.
            val state = if (switch.isShown) (if (switch.isChecked) "on" else "off") else "locked: watch an ad"
            val percent = if (block.findViewById<ViewGroup>(R.id.hiden_layout).isShown) " ${text(R.id.hidePercentText, block)}" else ""
            println("${text(R.id.mainTitle, block)}$percent | ${text(R.id.firstTextsecondFlashlight, block)} | $state")
        }
        val autoVolume = activity.findViewById<Switch>(R.id.autoVolumeSwitchView).isChecked
        println("${activity.getString(R.string.auto_volume)}: ${if (autoVolume) "on" else "off"}, " +
            "level ${activity.findViewById<SeekBar>(R.id.volumeSeekBar).progress}%")
    }
}
