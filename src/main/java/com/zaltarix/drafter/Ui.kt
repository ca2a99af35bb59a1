/*
 * Holds the app's palette and builds styled drawables and views from it. font and face load assets
 * on first use and keep them in the object's fields, which title and faceView then reuse; button,
 * surface and field build a new drawable on each call. rankColor turns a rank into a band colour.
 */
package com.zaltarix.drafter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** Shared colours, font, portraits and drawables for the app's views. */
object Ui {
    /**
     * Opaque ARGB colours; the overlay strip repeats PANEL_2 and BLUE inline at lower alpha.
     */
    val NAVY = 0xFF070A20.toInt()
    val NAVY2 = 0xFF17103B.toInt()
    val PANEL = 0xFF141B3D.toInt()
    val PANEL_2 = 0xFF1B2552.toInt()
    val PANEL_EDGE = 0xFF33457F.toInt()
    val BLUE = 0xFF5C7CFF.toInt()
    val CYAN = 0xFF43D7FF.toInt()

    private var font: Typeface? = null
    fun font(ctx: Context) = font ?: Typeface.createFromAsset(ctx.assets, "fonts/Rowdies-Bold.ttf").also { font = it }

    private val faces = HashMap<String, Bitmap?>()
    /**
     * A failed open or decode gives null, which getOrPut treats as absent, so a missing portrait
     * is looked up again on each call.
     */
    fun face(ctx: Context, name: String): Bitmap? = faces.getOrPut(name) {
        runCatching { ctx.assets.open("portraits/$name.webp").use(BitmapFactory::decodeStream) }.getOrNull()
    }

    /**
     * Bounds are set to a px square because a BitmapDrawable has empty bounds until given them;
     * null when no portrait loads.
     */
    fun faceDrawable(ctx: Context, name: String, px: Int): Drawable? =
        face(ctx, name)?.let { BitmapDrawable(ctx.resources, it).apply { setBounds(0, 0, px, px) } }

    fun title(ctx: Context, s: String, size: Float, color: Int) = TextView(ctx).apply {
        text = s; textSize = size; setTextColor(color); typeface = font(ctx)
        setShadowLayer(ctx.dp(2).toFloat(), 0f, ctx.dp(2).toFloat(), 0x99000000.toInt())
    }

    /**
     * The inner gradient is inset 4dp at the bottom, so a 4dp strip of the solid edge colour shows
     * beneath it as a lip.
     */
    fun button(ctx: Context, top: Int, bottom: Int, edge: Int, radius: Int = 16) =
        LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(edge); cornerRadius = ctx.dp(radius).toFloat() },
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom)).apply {
                cornerRadius = ctx.dp(radius).toFloat(); setStroke(ctx.dp(1), 0x55FFFFFF)
            })).apply { setLayerInset(1, 0, 0, 0, ctx.dp(4)) }

    fun surface(ctx: Context, color: Int = PANEL, stroke: Int = PANEL_EDGE, radius: Int = 20) =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(color, darker(color, 0.82f))).apply {
            cornerRadius = ctx.dp(radius).toFloat(); setStroke(ctx.dp(1), stroke)
        }

    fun field(ctx: Context) = GradientDrawable().apply {
        setColor(0xFF0B102C.toInt()); cornerRadius = ctx.dp(14).toFloat(); setStroke(ctx.dp(1), 0xFF27376A.toInt())
    }

    fun faceView(ctx: Context, name: String, frame: Int, dim: Boolean = false): View {
        val bg = GradientDrawable().apply { setColor(0xFF263066.toInt()); cornerRadius = ctx.dp(10).toFloat(); setStroke(ctx.dp(2), frame) }
        val image = face(ctx, name)
        // Falls back to the name's first character when no portrait exists; the 2dp padding keeps
        // content inside the 2dp frame stroke and clipToOutline rounds its corners.
        val view = if (image != null) ImageView(ctx).apply {
            setImageBitmap(image); scaleType = ImageView.ScaleType.CENTER_CROP
        } else TextView(ctx).apply {
            text = name.take(1); gravity = Gravity.CENTER; typeface = font(ctx); textSize = 18f; setTextColor(0xFFFFFFFF.toInt())
        }
        view.background = bg; val pad = ctx.dp(2); view.setPadding(pad, pad, pad, pad); view.clipToOutline = true
        if (dim) view.alpha = 0.45f
        return view
    }

    /**
     * Color.rgb makes the result opaque, discarding the input's alpha.
     */
    private fun darker(color: Int, factor: Float): Int =
        Color.rgb((Color.red(color) * factor).toInt(), (Color.green(color) * factor).toInt(), (Color.blue(color) * factor).toInt())

    /** Colour for a rank, banded in steps of three up to 21; ranks outside 1..99 get grey. */
    fun rankColor(rank: Int): Int = when (rank) {
        in 1..3 -> 0xFFD08A4E; in 4..6 -> 0xFFC7D2E0; in 7..9 -> 0xFFFFCB3D
        in 10..12 -> 0xFF3EC8FF; in 13..15 -> 0xFFC45BFF; in 16..18 -> 0xFFFF5A47
        in 19..21 -> 0xFFFFD447; in 22..99 -> 0xFFFF4FB0; else -> 0xFF9AA3B5
    }.toInt()
}
