/*
 * Groups Android view helpers: color-resource tinting, a full-width cancelable dialog, app-wide
 * locale switching, short toasts, a gate for switches and an ad-unlock view. In the ad flow, the
 * coroutine overloads of updateAdsView collect a Flow of rewarded-video readiness. For each value,
 * while onIsAvailable returns false, the plain overload shows either the ad badge with a
 * viewed/needed counter or a loader bar. When the badge shows, it also arms a single-use click
 * that runs the callback.
 */
package com.calvetec.sound

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.LifecycleCoroutineScope
import java.util.Locale
import java.util.Objects
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

fun ImageView.setTintForegroundColor(@ColorRes colorRes: Int) {
    foregroundTintList = getColorStateList(context, colorRes)
}

fun ImageView.setTintColor(@ColorRes colorRes: Int) {
    imageTintList = getColorStateList(context, colorRes)
}
fun ImageView.setBackgroundTintColor(@ColorRes colorRes: Int) {
    backgroundTintList = getColorStateList(context, colorRes)
}

fun TextView.setColor(@ColorRes colorRes: Int) {
    setTextColor(getColorStateList(context, colorRes))
}

/**
 * Wraps the color in a list with one color, so pressed, disabled and other states all get the same
 * color.
 */
private fun getColorStateList(context: Context, @ColorRes colorRes: Int): ColorStateList {
    return ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
}

/**
 * RequiresApi limits callers to API 23 and up, where foregroundTintList exists. For an ImageButton
 * receiver this overload wins over the ImageView one, being more specific.
 */
@RequiresApi(Build.VERSION_CODES.M)
fun ImageButton.setTintForegroundColor(@ColorRes colorRes: Int){
    foregroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
}

/**
 * The id must be a string resource, or getString throws Resources.NotFoundException.
 */
fun TextView.setTextById(id: Int) {
    text = context.getString(id)
}


/**
 * Returns the dialog without showing it, so the caller must call show(); back or an outside tap
 * dismisses it.
 */
fun createPopupWindow(context: Context, layoutId: Int): Dialog {
    val dialog = Dialog(context)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    dialog.setContentView(layoutId)
    // Fails at once with NullPointerException if the dialog has no window, before any flag is set.
    val window: Window = Objects.requireNonNull(dialog.window)
    // No-limits layout plus the transparent bar colors below let the content draw behind the
    // status and navigation bars.
    window.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    // Full screen width; height follows the inflated layout.
    window.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    return dialog
}
/**
 * Applies to every AppCompat activity, which is recreated to show the new locale.
 */
fun changeLocale(locale: Locale) {
    val appLocale = LocaleListCompat.create(locale)
    AppCompatDelegate.setApplicationLocales(appLocale)
}

fun updateEnableIconColor(isEnabled: Boolean, icon: ImageView){
    icon.setTintColor(if(isEnabled) R.color.green else R.color.gray)
}

fun showToast(context: Context, @StringRes text: Int){
    Toast.makeText(context, ContextCompat.getString(context, text), Toast.LENGTH_SHORT).show()
}


// Launches a coroutine that starts the variant without an ads icon
fun updateAdsView(
    scope: LifecycleCoroutineScope,
    isRewardedVideoLoadedFlow: Flow<Boolean>,
    onIsAvailable: () -> Boolean,
    callback: () -> Unit,
    necessaryCountAdsForOpen: Int,
    viewedCountAdsForOpen: Int,
    view: View,
    adsView: View,
    adsCountText: TextView?,
    loaderBar: View
) = scope.launch {
    // Passing null as adsIcon turns every icon update in the shared overload into a no-op through
    // safe calls.
    updateAdsView(
        scope,
        isRewardedVideoLoadedFlow,
        onIsAvailable,
        callback,
        necessaryCountAdsForOpen,
        viewedCountAdsForOpen,
        view,
        adsView,
        null,
        adsCountText,
        loaderBar
    )
}

fun updateAdsView(
    scope: LifecycleCoroutineScope,
    isRewardedVideoLoadedFlow: Flow<Boolean>,
    onIsAvailable: () -> Boolean,
    callback: () -> Unit,
    necessaryCountAdsForOpen: Int,
    viewedCountAdsForOpen: Int,
    view: View,
    adsView: View,
    adsIcon: ImageView?,
    adsCountText: TextView?,
    loaderBar: View
) = scope.launch {
    // A new value cancels work on the previous one. While onIsAvailable returns true, values are
    // ignored and the view keeps its last state.
    isRewardedVideoLoadedFlow.collectLatest { isRewardedVideoLoaded ->
        if (!onIsAvailable()) {
            updateAdsView(
                isRewardedVideoLoaded,
                callback,
                necessaryCountAdsForOpen,
                viewedCountAdsForOpen,
                view,
                adsView,
                adsIcon,
                adsCountText,
                loaderBar
            )
        }
    }
}

fun updateAdsView(
    isLoaded: Boolean,
    callback: () -> Unit,
    necessaryCountAdsForOpen: Int,
    viewedCountAdsForOpen: Int,
    view: View,
    adsView: View,
    adsIcon: ImageView?,
    adsCountText: TextView?,
    loaderBar: View
) {
    if (isLoaded) {
        adsView.visibility = View.VISIBLE
        adsIcon?.visibility = View.VISIBLE
        loaderBar.visibility = View.INVISIBLE
        // Exactly one needed ad uses the single badge and hides the counter. Any other count,
        // including 0, uses the multi badge; viewed 1 and needed 3 shows 1/3.
        if (necessaryCountAdsForOpen == 1) {
            adsIcon?.setImageResource(R.drawable.ad_icon)
            adsCountText?.visibility = View.GONE
        } else {
            adsIcon?.setImageResource(R.drawable.multi_ad_icon)
            adsCountText?.visibility = View.VISIBLE
            adsCountText?.text = java.lang.String.format(
                "%d/%d",
                viewedCountAdsForOpen,
                necessaryCountAdsForOpen
            )
        }
        // The click is handled only once
        view.setOnClickListener {
            callback()
            // An empty listener keeps the view clickable but ignores taps until the next loaded
            // value re-arms it.
            view.setOnClickListener {  }
        }
    } else {
        // INVISIBLE rather than GONE, so the badge keeps its space and the layout does not jump
        // while loading.
        adsView.visibility = View.INVISIBLE
        adsIcon?.visibility = View.INVISIBLE
        loaderBar.visibility = View.VISIBLE
        // Drops any armed listener so taps during loading never run the callback.
        view.setOnClickListener {  }
    }
}

/**
 * onTurnOn gets isChecked only when onCanTurn allows it; otherwise the switch is forced off and
 * the error string is toasted.
 */
fun turnOn(switch: Switch, isChecked: Boolean, onCanTurn: () -> Boolean, onTurnOn: (Boolean) -> Unit, @StringRes error: Int){
    if(onCanTurn()){
        onTurnOn(isChecked)
    }else{
        switch.isChecked = false
        switch.context?.let { showToast(it, error) }
    }
}
