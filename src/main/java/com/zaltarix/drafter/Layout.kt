package com.zaltarix.drafter

import kotlin.math.roundToInt

/** Maps positions on a 1928x1080 reference screen to pixels: scaled to fit the content between
 *  [left] and [right], centred horizontally on it and anchored to the bottom edge. */
class Layout(val w: Int, val h: Int, left: Int, right: Int) {
    /**
     * Scale is the tighter of the height fit and the content-width fit. For example, h=1080 with
     * content 1928 wide gives s=1, and content 964 wide gives s=0.5.
     */
    val s: Float = minOf(h / 1080f, (right - left) / 1928f)
    private val cx: Float = (left + right) / 2f
    fun x(ref: Int) = (cx + (ref - 1208.5f) * s).roundToInt()
    /**
     * Reference row 1080 always lands on the bottom edge h, and rows above it move up by s per
     * unit.
     */
    fun y(ref: Int) = (h - (1080 - ref) * s).roundToInt()
    /**
     * This is the inverse of x, left unrounded.
     */
    fun refX(px: Float) = (px - cx) / s + 1208.5f

    companion object {
        /** True when column [x] is near-black from [y0] down to [h], sampled every 24 rows. */
        private fun isBar(y0: Int, h: Int, px: (Int, Int) -> Int, x: Int): Boolean {
            var y = y0
            // If y0 is at or below h, no row is sampled and the column counts as black.
            while (y < h) {
                val c = px(x, y); val r = (c shr 16) and 255; val g = (c shr 8) and 255; val b = c and 255
                // Near-black means every channel is at most 8.
                if (maxOf(r, g, b) > 8) return false
                y += 24
            }
            return true
        }

        /** Finds the content's left and right edges by scanning up to an eighth of the width from
         *  each side for the first column that is not near-black below [top]. */
        fun of(w: Int, h: Int, top: Int, px: (Int, Int) -> Int): Layout {
            var left = 0
            // If every column in the first eighth is black, left stays 0, and right likewise stays
            // w.
            for (x in 0 until w / 8) { if (!isBar(top, h, px, x)) { left = x; break } }
            var right = w
            // right is exclusive, one past the last content column.
            for (x in w - 1 downTo w - w / 8) { if (!isBar(top, h, px, x)) { right = x + 1; break } }
            return Layout(w, h, left, right)
        }
    }
}
