package com.zaltarix.drafter

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

/**
 * On-device OCR of the live draft screen via ML Kit.
 *
 * Reports:
 *   - map name (top-left banner)
 *   - phase (BAN / PICK / MY PICK banner in the top-middle)
 *   - which slot is "YOU" (own player name)
 *   - per-portrait marks, from the stamp text ("BANNED", "PICKED") or the banner color
 */
object DraftReader {

    private var myName: String? = null           // own player name (UPPERCASE)

    /** Own player name; used to find the YOU slot. */
    fun me(player: JSONObject?) {
        // A null player, a missing name or one under 2 characters leaves the previous myName
        // unchanged.
        val n = norm(player?.optString("name") ?: return).takeIf { it.length >= 2 } ?: return
        myName = n
    }

    /**
     * OCR of the whole frame; stamps without a recognized name are read again
     * from upscaled crops of the name below them.
     */
    fun readAsync(bmp: Bitmap, engine: Engine, icons: IconReader, ocr: TextRecognizer, knownSlot: Int? = null, done: (Frame?) -> Unit) {
        val lay = Layout.of(bmp.width, bmp.height, 0, bmp::getPixel)
        ocr.process(InputImage.fromBitmap(bmp, 0))
            .addOnSuccessListener { res ->
                val (frame, orphans) = parse(res, bmp, engine, lay)
                // A slot read from the own name takes precedence over knownSlot.
                val frame1 = withIcons(frame, bmp, icons, frame.mySlot ?: knownSlot, lay)
                if (orphans.isEmpty()) { done(frame1); return@addOnSuccessListener }
                val crops = orphans.map { (card, mark) -> nameCrop(bmp, card, lay) to mark }
                val tasks = crops.map { (crop, _) -> ocr.process(InputImage.fromBitmap(crop, 0)) }
                Tasks.whenAllComplete(tasks).addOnCompleteListener { all ->
                    val marks = frame1.marks.toMutableMap()
                    // whenAllComplete also completes when some crops fail, and its results keep
                    // the order of tasks, so zipping with crops pairs each result with its own
                    // mark.
                    for ((task, pair) in all.result.zip(crops)) {
                        val (crop, mark) = pair
                        val lines = if (task.isSuccessful) (task.result as Text).textBlocks.flatMap { it.lines }
                                    else emptyList()
                        Log.d("drafter", "kırpıntı $mark: ${lines.map { it.text }}")
                        val name = lines.firstNotNullOfOrNull { match(norm(it.text), engine.brawlers) }
                        // A name found in a crop overwrites any earlier mark for it, and the first
                        // matching line of a crop wins.
                        if (name != null) marks[name] = mark
                        crop.recycle()
                    }
                    done(frame1.copy(marks = marks))
                }
            }
            .addOnFailureListener { done(null) }
    }

    /** Reads the icons in the bottom band; skipped when map or phase is unknown and during BAN. */
    private fun withIcons(f: Frame, bmp: Bitmap, icons: IconReader, mySlot: Int?, lay: Layout): Frame {
        if (f.map == null || f.phase == null || f.phase == Phase.BAN) return f
        // This copies the bottom 30% of the frame with a row stride equal to the width.
        val y0 = (bmp.height * 0.7f).toInt()
        val sub = IntArray(bmp.width * (bmp.height - y0))
        bmp.getPixels(sub, 0, bmp.width, 0, y0, bmp.width, bmp.height - y0)
        val t = SystemClock.elapsedRealtime()
        val got = icons.read(sub, bmp.width, bmp.height, y0, mySlot, lay)
        Log.d("drafter", "alt bant (${SystemClock.elapsedRealtime() - t} ms): $got")
        // On duplicate keys the right-hand map wins, so marks read from text override icon marks.
        return f.copy(marks = got + f.marks)
    }

    private fun parse(res: Text, bmp: Bitmap, engine: Engine, lay: Layout):
            Pair<Frame, List<Pair<Line, Mark>>> {
        val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
        val rawLines = res.textBlocks.flatMap { it.lines }.mapNotNull { l ->
            l.boundingBox?.let {
                // Lines without a bounding box are dropped.
                Line(norm(l.text), it.left / w, it.top / h, it.right / w, it.bottom / h)
            }
        }
        // Drop the top-right strip; it is neither map nor phase.
        val lines = rawLines.filterNot { it.y1 < 0.13f && it.x0 > 0.25f }

        // Map: top-left banner, EN or TR name.
        val map = lines.filter { it.x0 < 0.3f && it.y0 < 0.15f }
            .firstNotNullOfOrNull { match(it.text, engine.maps + engine.trMaps.keys) }
            ?.let { engine.trMaps[it] ?: it }

        // Phase: the big banner in the top-middle (EN + TR).
        val mid = lines.filter { it.y0 < 0.22f && it.x0 > 0.25f && it.x1 < 0.8f }.joinToString(" ") { it.text }
        // Order matters: "YOUR PICK" also contains PICK, so YOUR is tested before PICK, and BAN
        // wins over both.
        var phase = when {
            "BAN" in mid || "YASAKLAMA" in mid -> Phase.BAN
            "YOUR" in mid -> Phase.MY_PICK
            "PICK" in mid || "SECME" in mid -> Phase.PICK
            else -> null
        }
        // Fallback: the BANS / TEAM text in the lower part of the screen.
        if (phase == null) {
            // This runs only when the banner gave no phase, and BANS is checked before TEAM.
            if (lines.any { it.y0 > 0.6f && ("BANS" in it.text || "YASAKLARI" in it.text) }) phase = Phase.BAN
            else if (lines.any { it.y0 > 0.6f && ("TEAM" in it.text || "TAKIM" in it.text) }) phase = Phase.PICK
        }

        // Portrait marks: each recognized brawler name takes the stamp line right above it.
        val stamps = lines.filter { it.y0 in 0.15f..0.66f && stamp(it.text) != null }
        val marks = mutableMapOf<String, Mark>()
        val consumed = mutableSetOf<Line>()
        for (name in lines) {
            if (name.y0 !in 0.15f..0.7f) continue
            val brawler = match(name.text, engine.brawlers) ?: continue
            val g = stamps.firstOrNull {
                it.y1 <= name.y0 + 0.01f &&
                        name.y0 - it.y1 < 0.08f &&
                        it.cx in (name.x0 - 0.02f)..(name.x0 + 0.15f)   // stamp sits above its own name
            } ?: continue
            // The stamp counts as consumed even if markOf yields null below, so it is not sent to
            // the crop pass.
            consumed += g
            marks[brawler] = markOf(g, bmp, lay) ?: continue
        }
        // Stamps without a recognized name go to the crop OCR pass
        val orphans = stamps.filterNot { it in consumed }.mapNotNull { g -> markOf(g, bmp, lay)?.let { g to it } }

        // The YOU slot: own name near the bottom of the screen.
        val meSlot = myName?.let { me ->
            lines.firstOrNull { it.y0 > 0.8f && it.text.startsWith(me) }
                ?.let { ((lay.refX(it.cx * w) - 504) / 236).toInt() }
                ?.let { if (it in 0..2) it else null }
        }

        // meSlot maps the own name's reference x to slots 236 wide starting at 504, so 740 gives
        // 1. toInt truncates toward zero, so 269..503 also gives 0, and anything outside 0..2 is
        // null.
        return Pair(Frame(map, phase, marks, meSlot), orphans)
    }

    /** BANNED from the stamp text, otherwise the banner color left of the stamp. */
    private fun markOf(g: Line, bmp: Bitmap, lay: Layout): Mark? =
        stamp(g.text)?.takeIf { it == Mark.BANNED } ?: bannerColor(bmp, g.cx * bmp.width - 129 * lay.s, g.cy * bmp.height)

    /**
     * Crop of the name below a stamp line, contrast-stretched to grayscale and
     * upscaled x2 for OCR.
     * @param card  the stamp line's bounding box, normalized 0..1
     */
    private fun nameCrop(bmp: Bitmap, card: Line, lay: Layout): Bitmap {
        // The crop is 328·s wide, centred on the stamp, and spans 11·s to 119·s below its bottom.
        // The clamps keep width and height at least 1.
        val left = (card.cx * bmp.width - lay.s * 164f).toInt().coerceIn(0, bmp.width - 1)
        val right = (card.cx * bmp.width + 164f * lay.s).toInt().coerceIn(left + 1, bmp.width)
        val top = (card.y1 * bmp.height + 11 * lay.s).toInt().coerceIn(0, bmp.height - 1)
        val bottom = (card.y1 * bmp.height + 119 * lay.s).toInt().coerceIn(top + 1, bmp.height)
        val w = right - left; val h = bottom - top
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, left, top, w, h)
        // grayscale → contrast stretch (min→0, max→255)
        val gray = IntArray(px.size) { max(Color.red(px[it]), max(Color.green(px[it]), Color.blue(px[it]))) }
        val lo = gray.min(); val hi = gray.max()
        // The span is at least 1 so a flat crop doesn't divide by zero; such a crop maps to all
        // black.
        val span = (hi - lo).coerceAtLeast(1)
        for (i in px.indices) {
            // With lo 40 and hi 240, a pixel of 140 becomes 100·255/200 = 127.
            val v = ((gray[i] - lo) * 255 / span)
            px[i] = Color.rgb(v, v, v)
        }
        val roi = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        // The size always doubles, so roi is a separate bitmap and can be recycled.
        val big = Bitmap.createScaledBitmap(roi, w * 2, h * 2, true)
        roi.recycle()
        return big
    }

    /** Mark named by a stamp line's text (EN + TR). */
    private fun stamp(t: String): Mark? = when {
        "BANNED" in t || "YASAKLANDI" in t -> Mark.BANNED
        "PICKED" in t || "SECILDI" in t -> Mark.ME
        else -> null
    }

    /** Classifies the banner pixel at (x, y). */
    private fun bannerColor(bmp: Bitmap, x: Float, y: Float): Mark? {
        // The point is clamped, so an off-screen banner point reads the edge pixel.
        val c = bmp.getPixel(x.toInt().coerceIn(0, bmp.width - 1), y.toInt().coerceIn(0, bmp.height - 1))
        val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
        return when {
            r > 180 && g > 180 && b > 180 -> Mark.ME     // white banner
            b > 150 && r < 120 -> Mark.ALLY              // blue banner
            r > 150 && b < 120 -> Mark.ENEMY             // red banner
            else -> null
        }
    }

    /**
     * NFD splits accents off so the filter keeps the base letter, turning "Seçildi" into
     * "SECILDI". Anything outside A-Z, digits, space and .&'- is dropped.
     */
    fun norm(s: String): String =
        Normalizer.normalize(s.uppercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("[^A-Z0-9 .&'-]"), "").trim()

    fun match(t: String, known: Collection<String>): String? {
        if (t.length < 2) return null
        // An exact match returns the entry as written in known, not its normalized form.
        known.firstOrNull { norm(it) == t }?.let { return it }
        // The fuzzy pass allows one edit, only against entries whose length differs by at most
        // one, and the first in iteration order wins.
        if (t.length < 4) return null                       // too short to fuzz safely
        return known.filter { abs(norm(it).length - t.length) <= 1 }
            .firstOrNull { lev(norm(it), t) <= 1 }
    }

    private fun lev(a: String, b: String): Int {
        // This is a two-row Levenshtein distance, e.g. lev("PICK", "PIKC") = 2.
        var prev = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val cur = IntArray(b.length + 1).also { it[0] = i + 1 }
            for (j in b.indices)
                cur[j + 1] = minOf(cur[j] + 1, prev[j + 1] + 1, prev[j] + if (a[i] == b[j]) 0 else 1)
            prev = cur
        }
        return prev[b.length]
    }

    /** An OCR line with its bounding box normalized to 0..1. */
    private class Line(val text: String, val x0: Float, val y0: Float, val x1: Float, val y1: Float) {
        val cx: Float get() = (x0 + x1) / 2
        val cy: Float get() = (y0 + y1) / 2
    }
}
