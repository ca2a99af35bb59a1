/*
 * Floats a rounded, gradient-backed row of text labels above other apps via WindowManager. Each
 * show call either detaches the row or fits its TextView pool to the list, measures it and
 * attaches or relayouts the window, with the shown flag deciding which.
 */
package com.zaltarix.drafter

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.plusAssign

/** A non-focusable, non-touchable strip of text columns floating in the top-end corner over other apps. */
class Overlay(private val ctx: Context) {
    private val wm = ctx.getSystemService(WindowManager::class.java)
    private var shown = false
    private val row = LinearLayout(ctx).apply {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xF21B2552.toInt(), 0xF20A0E29.toInt()))
            .apply { cornerRadius = ctx.dp(14).toFloat(); setStroke(ctx.dp(1), 0xDD5C7CFF.toInt()) }
        setPadding(ctx.dp(7), ctx.dp(5), ctx.dp(7), ctx.dp(6))
        dividerDrawable = GradientDrawable().apply { setColor(0x445C7CFF); setSize(ctx.dp(1), 1) }
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerPadding = ctx.dp(3)
    }
    /**
     * This window type needs the draw-over-other-apps permission; both flags let touches and keys
     * reach the app beneath.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.END; x = ctx.dp(8); y = ctx.dp(2) }

    /** One label per column; null hides the strip. */
    fun show(cols: List<CharSequence>?) {
        if (cols == null) { if (shown) wm.removeView(row); shown = false; return }
        // Views are only ever added, so the pool grows to the longest list seen and is reused
        // after that.
        while (row.childCount < cols.size) row += TextView(ctx).apply {
            textSize = 11f; maxWidth = ctx.dp(155); setShadowLayer(ctx.dp(1).toFloat(), 0f, ctx.dp(1).toFloat(), 0xAA000000.toInt()); maxLines = 2
            ellipsize = TextUtils.TruncateAt.END; setPadding(ctx.dp(7), 0, ctx.dp(7), 0)
        }
        for (i in 0 until row.childCount) (row.getChildAt(i) as TextView).apply {
            // Surplus views go GONE so they take no width: with four views and two labels, the
            // last two are hidden.
            visibility = if (i < cols.size) View.VISIBLE else View.GONE
            if (i < cols.size) text = cols[i]
        }
        // Unspecified specs yield the row's natural size, whose width is then set on the window.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        params.width = row.measuredWidth
        if (shown) wm.updateViewLayout(row, params) else wm.addView(row, params)
        shown = true
    }
}
