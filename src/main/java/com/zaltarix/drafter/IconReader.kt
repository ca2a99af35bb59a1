/*
 * Finds banned and picked champions in a screen capture by matching box icons against base64
 * templates. read maps fixed reference positions through the Layout and checks each box for a red
 * ban sign or a green lock sign by counting coloured pixels. Only boxes that pass go to best,
 * which averages the box down to template size with shrink and scores it with diff. Both
 * TemplateSet instances are built once from the JSON and only read afterwards. Pixel rows are
 * indexed from top, so px holds rows top until top + px.size / w.
 */
package com.zaltarix.drafter

import org.json.JSONException
import org.json.JSONObject
import java.util.Base64
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Ekrandaki kutuların simgelerini şablonlarla karşılaştırıp yasaklanan ve seçilen
 * şampiyonları işaretler.
 */
class IconReader @Throws(JSONException::class) constructor(json: JSONObject) {

    /**
     * Ban and slot templates come from separate JSON objects, so each set has its own w and h.
     */
    private val bans = TemplateSet(json.getJSONObject("bans"))
    private val slots = TemplateSet(json.getJSONObject("slots"))

    /**
     * px packs one 0xRRGGBB value per pixel, and its first row is screen row top. mySlot marks
     * pick box 0..2 as ME instead of ALLY.
     */
    fun read(px: IntArray, w: Int, h: Int, top: Int, mySlot: Int? = null,
             lay: Layout = Layout.of(w, h, top) { x, y -> px[(y - top) * w + x] }
    ): Map<String, Mark> {
        val s = lay.s
        val out = mutableMapOf<String, Mark>()

        // Yasaklar: kırmızı işaret görülen kutunun simgesi okunur.
        for (x in listOf(337, 2009)) for (y in listOf(781, 870, 962)) {
            val (ox, oy) = at(lay, x, y)
            // Boxes without a ban sign never reach template matching.
            if (banSign(px, w, top, ox, oy, s)) {
                // Ban icons use a 74x74 reference box scaled by s, need a score under 65, and need
                // a lead of at least 6 over the runner-up.
                best(bans, px, w, h, top, ox, oy, (74 * s).roundToInt(), (74 * s).roundToInt(),
                     maxScore = 65f, minGap = 6f)?.let { out[it] = Mark.BANNED }
            }
        }
        // Seçimler: ilk üç kutu bizim taraf, kalan üçü rakip.
        for ((i, rx) in listOf(504, 737, 973, 1330, 1532, 1741).withIndex()) {
            val (ox, oy) = at(lay, rx, 801)
            if (locked(px, w, top, ox, oy, s))
                // The icon area starts 12,39 reference pixels into the box and spans 165x110, with
                // a stricter limit of 50 and a wider gap of 15.
                best(slots, px, w, h, top, ox + (12 * s).roundToInt(), oy + (39 * s).roundToInt(),
                     (165 * s).roundToInt(), (110 * s).roundToInt(),
                     maxScore = 50f, minGap = 15f)?.let {
                    // The i >= 3 branch is checked first, so boxes 3..5 are ENEMY even if mySlot
                    // matches. A name already in out is overwritten by a later box.
                    out[it] = when { i >= 3 -> Mark.ENEMY; i == mySlot -> Mark.ME; else -> Mark.ALLY }
                }
        }
        return out
    }

    private fun at(lay: Layout, x: Int, y: Int) = lay.x(x) to lay.y(y)

    /** Kutudaki yeşil kilit işaretinin piksellerini sayar. */
    private fun locked(px: IntArray, w: Int, top: Int, x: Int, y: Int, s: Float): Boolean {
        // At s = 1 the region is 57x53, which is 3021 pixels, and more than 200 must be strong
        // green.
        val n = count(px, w, top, x + (155 * s).roundToInt(), y + (124 * s).roundToInt(),
                      x + (212 * s).roundToInt(), y + (177 * s).roundToInt()) { r, g, b ->
            g > 170 && r < 130 && b < 100 && g - r > 80 }
        return n > 200 * s * s
    }

    private fun banSign(px: IntArray, w: Int, top: Int, x: Int, y: Int, s: Float): Boolean {
        // At s = 1 the region is 50x50, and more than 400 of its 2500 pixels must be strong red.
        val n = count(px, w, top, x + (50 * s).roundToInt(), y + (40 * s).roundToInt(),
                      x + (100 * s).roundToInt(), y + (90 * s).roundToInt()) { r, g, b ->
            r > 200 && g < 60 && b < 60 }
        return n > 400 * s * s
    }

    private fun count(px: IntArray, w: Int, top: Int, x1: Int, y1: Int, x2: Int, y2: Int,
                      test: (Int, Int, Int) -> Boolean): Int {
        var n = 0
        // The region is clipped only at the right edge and at the last buffered row.
        for (y in y1 until min(y2, top + px.size / w)) for (x in x1 until min(x2, w)) {
            val p = px[(y - top) * w + x]
            // Channels come from bits 16, 8 and 0, and the high byte is ignored.
            if (test(p shr 16 and 255, p shr 8 and 255, p and 255)) n++
        }
        return n
    }

    /**
     * Kutuyu ±4 piksel kaydırarak küçültür. Ortadaki kırpıntıya göre en iyi 8 adın
     * en iyi iki şablonu tüm kaydırmalarla yeniden denenir; en iyi ad yeterince iyi
     * ve ikinciden yeterince ayrıksa döner.
     */
    private fun best(s: TemplateSet, px: IntArray, w: Int, h: Int, top: Int, cx: Int, cy: Int,
                     bw: Int, bh: Int, maxScore: Float, minGap: Float): String? {
        // Offsets -4, -2, 0, 2 and 4 on each axis give 25 crops, with dy in the outer loop.
        val crops = (-4..4 step 2).flatMap { dy -> (-4..4 step 2).map { dx -> shrink(s, px, w, h, top, cx + dx, cy + dy, bw, bh) } }
        // Index 12 of the 25 crops has dx = dy = 0, the unshifted crop.
        val center = crops[crops.size / 2]

        val all = s.tpl.map { diff(s, center, it) }.toMutableList()
        val order = all.indices.sortedBy { all[it] }
        // Several templates can share one name, so distinct names are taken in ascending score
        // order and the first 8 are kept.
        val head = order.map { s.names[it] }.distinct().take(SHORTLIST).toSet()
        for (idx in order.filter { s.names[it] in head }.groupBy { s.names[it] }.values) {
            // Within each group the indices stay in ascending score order, so each shortlisted
            // name has its two best templates rescored as their minimum over all crops. Other
            // templates keep their centre score.
            for (i in idx.take(2)) all[i] = crops.minOf { diff(s, it, s.tpl[i]) }
        }

        val byName = hashMapOf<String, Float>()
        for ((i, v) in all.withIndex()) byName[s.names[i]] = min(byName[s.names[i]] ?: Float.MAX_VALUE, v)
        val rank = byName.entries.sortedBy { it.value }
        // Example: with a best of 30 and a second of 40, the gap is 10, which is below minGap 15,
        // so the result is null.
        val gap = rank[1].value - rank[0].value
        return if (rank[0].value < maxScore && gap >= minGap) rank[0].key else null
    }

    /** Kutuyu şablon boyutuna ortalama alarak küçültür (RGB üçlüleri). */
    private fun shrink(s: TemplateSet, px: IntArray, w: Int, h: Int, top: Int, cx: Int, cy: Int, bw: Int, bh: Int): IntArray {
        val out = IntArray(s.w * s.h * 3); var o = 0
        for (sy in 0 until s.h) for (sx in 0 until s.w) {
            // Cell sy covers rows cy + bh*sy/s.h up to cy + bh*(sy+1)/s.h. The clamps keep each
            // cell at least one pixel wide, so n is never zero.
            val y1 = (cy + bh * sy / s.h).coerceIn(top, h - 1)
            val y2 = (cy + bh * (sy + 1) / s.h).coerceIn(y1 + 1, h)
            val x1 = (cx + bw * sx / s.w).coerceIn(0, w - 1)
            val x2 = (cx + bw * (sx + 1) / s.w).coerceIn(x1 + 1, w)
            var r = 0; var g = 0; var b = 0
            for (y in y1 until y2) for (x in x1 until x2) {
                val p = px[(y - top) * w + x]; r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255
            }
            // Integer division truncates each channel average.
            val n = (y2 - y1) * (x2 - x1); out[o++] = r / n; out[o++] = g / n; out[o++] = b / n
        }
        return out
    }

    /** Şablonun şeffaf piksellerine bakılmıyor. */
    private fun diff(s: TemplateSet, c: IntArray, t: IntArray): Float {
        var sum = 0; var n = 0
        for (i in 0 until s.w * s.h) {
            if (t[i * 4 + 3] == 0) continue
            for (k in 0..2) sum += abs(c[i * 3 + k] - t[i * 4 + k])
            n += 3
        }
        return sum.toFloat() / n.coerceAtLeast(1)
    }

    private class TemplateSet @Throws(JSONException::class) constructor(o: JSONObject) {
        val w = o.getInt("w"); val h = o.getInt("h")
        val tpl = ArrayList<IntArray>()
        val names = ArrayList<String>()
        init {
            val icons = o.getJSONObject("icons")
            for (k in icons.keys().asSequence().toList()) {
                // Each decoded icon must hold at least w*h*4 bytes for diff. Bytes are widened to
                // the range 0..255.
                tpl += Base64.getDecoder().decode(icons.getString(k)).map { it.toInt() and 255 }.toIntArray()
                // Keys that share the part before '@' collapse to one name, which can then have
                // several templates.
                names += k.substringBefore('@')
            }
        }
    }

    private companion object { const val SHORTLIST = 8 }
}
