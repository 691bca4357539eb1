/*
 * Logs single-parameter FirebaseAnalytics events. initAnalytics must run before any logEvent,
 * because reading the lateinit instance before it is set throws.
 */
package com.calvetec.sound

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics {

    private lateinit var analytics: FirebaseAnalytics

    public fun initAnalytics(con: Context) {
        analytics = FirebaseAnalytics.getInstance(con)
    }

    /**
     * Each overload puts one key/value pair into a fresh Bundle; the overloads differ only in the
     * value type.
     */
    fun logEvent( name: String, key: String, value: String) {
        val bundle = Bundle()
        bundle.putString(key, value)
        analytics.logEvent(name, bundle)
    }

    fun logEvent( name: String, key: String, value: Int) {
        val bundle = Bundle()
        bundle.putInt(key, value)
        analytics.logEvent(name, bundle)
    }

    fun logEvent( name: String, key: String, value: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean(key, value)
        analytics.logEvent(name, bundle)
    }

}
