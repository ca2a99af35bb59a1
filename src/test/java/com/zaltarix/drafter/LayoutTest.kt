/*
 * Checks Layout, which maps reference positions onto the picture area of a real screen by one
 * scale, and Layout.of, which finds that area by scanning for black side bars.
 */
package com.zaltarix.drafter

import org.junit.Assert.assertEquals
import org.junit.Test

class LayoutTest {
    @Test fun mapsReferencePositionsOntoTheContent() {
        val full = Layout(1928, 1080, 0, 1928)
        assertEquals(1f, full.s)
        // At scale 1 a reference x moves left by 244, so reference 1208 lands on 964, the middle
        // of a 1928-wide content.
        assertEquals(504, full.x(504 + 244))
        assertEquals(1080, full.y(1080))
        assertEquals(801, full.y(801))
        // Half height scales by 0.5, anchored to the bottom and centred on the content.
        val half = Layout(1000, 540, 0, 1000)
        assertEquals(0.5f, half.s)
        assertEquals(500, half.x(1208))
        // y stays relative to the bottom: 540 − (1080 − 800) × 0.5 = 400.
        assertEquals(540 - 140, half.y(800))
        assertEquals(1208.5f, half.refX(500f))
    }

    @Test fun findsTheContentBetweenBlackBars() {
        // Black bars 100 px wide on each side of a grey picture; the rows above top are ignored.
        val w = 2128; val h = 1080
        val px = { x: Int, y: Int -> if (y < 200 || x in 100 until w - 100) 0xFF808080.toInt() else 0xFF000000.toInt() }
        val lay = Layout.of(w, h, 200, px)
        assertEquals(1f, lay.s)
        assertEquals(w / 2, lay.x(1208))
        assertEquals(lay.x(0) + 1928, lay.x(1928))
        // A screen with nothing but black keeps its whole width.
        assertEquals(Layout(w, h, 0, w).s, Layout.of(w, h, 0) { _, _ -> 0 }.s)
    }
}
