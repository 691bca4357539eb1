// Replacement for net.cachapa.expandablelayout's ExpandableLayout, which no registry here serves:
// a FrameLayout whose expand shows its content and collapse hides it, with a fade when animated.
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ExpandableLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Fades alpha here, whereas the library's ExpandableLayout animates its height as it expands.
     */
    fun expand(animate: Boolean) {
        animate().cancel()
        visibility = VISIBLE
        alpha = if (animate) 0f else 1f
        if (animate) animate().alpha(1f)
    }

    fun collapse(animate: Boolean) {
        animate().cancel()
        if (animate) animate().alpha(0f).withEndAction { visibility = GONE } else visibility = GONE
    }
}
