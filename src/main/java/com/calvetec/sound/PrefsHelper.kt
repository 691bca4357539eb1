/*
 * Opens the private "mysettings" preferences and adds one-call int and boolean setters for them.
 */
package com.calvetec.sound

import android.content.Context
import android.content.SharedPreferences

/**
 * The "mysettings" file that MainActivity and ForegroundService read and write as well.
 */
object PrefsHelper {

    fun customPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("mysettings", Context.MODE_PRIVATE)

    fun SharedPreferences.set(key: String, value: Int) {
        // apply() writes to disk in the background, while readers in this process see the new
        // value at once.
        edit().putInt(key, value).apply()
    }

    fun SharedPreferences.set(key: String, value: Boolean) {
        edit().putBoolean(key, value).apply()
    }
}
