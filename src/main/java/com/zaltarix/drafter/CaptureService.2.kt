package com.zaltarix.drafter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.Image
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import org.json.JSONObject

internal fun Image.toBitmap(): Bitmap {
    val p = planes[0]
    // Bitmap width is rowStride / pixelStride so it matches the buffer's padded rows; e.g.
    // rowStride 4352 with pixelStride 4 gives 1088 px for a 1080 px image.
    val padded = Bitmap.createBitmap(
        (p.rowStride / p.pixelStride), height, Bitmap.Config.ARGB_8888
    )
    padded.copyPixelsFromBuffer(p.buffer)
    // Without row padding the bitmap already has the image width and is returned as is.
    if (padded.width == width) return padded
    val cropped = Bitmap.createBitmap(padded, 0, 0, width, height)
    // Only the crop is returned, so the padded bitmap is freed here.
    padded.recycle()
    return cropped
}

// Renk paleti.
val INK = 0xFF0F131C.toInt()
val CARD = 0xFF1A2030.toInt()
val GOLD = 0xFFFFC93C.toInt()
val RED = 0xFFF87171.toInt()
val ORANGE = 0xFFFB923C.toInt()
val GREEN = 0xFF4ADE80.toInt()
val MUTED = 0xFF9AA3B5.toInt()
const val DISCLAIMER = "Genes Drafter bağımsız bir hayran uygulamasıdır; " +
    "Supercell ile bağlantılı değildir, Supercell tarafından desteklenmez " +
    "ya da onaylanmaz. Brawl Stars, Supercell'in ticari markasıdır."

/**
 * Truncates toward zero; e.g. 10 at density 2.75 gives 27.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

fun round(color: Int, radius: Float, stroke: Int? = null, ctx: Context) =
    GradientDrawable().apply {
        setColor(color); cornerRadius = radius
        // The border is always 1 dp wide; stroke only gives its colour.
        stroke?.let { setStroke(ctx.dp(1), it) }
    }

private fun SpannableStringBuilder.span(
    s: String, color: Int, size: Float = 1f, bold: Boolean = false, font: Typeface? = null,
) {
    // The start is taken before appending so the spans cover only the new text.
    val start = length
    append(s)
    setSpan(ForegroundColorSpan(color), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (size != 1f) {
        setSpan(RelativeSizeSpan(size), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    when {
        // A given font replaces bold; the two are never applied together.
        font != null -> setSpan(TypefaceSpan(font), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        bold -> setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun DraftTracker.render(
    engine: Engine, pool: Map<String, Int>? = null,
    face: (String) -> Drawable? = { null }, font: Typeface? = null,
    builds: JSONObject? = null,
): List<CharSequence> {
    val title = Engine::title
    val me = of(Mark.ME).firstOrNull()
    val side = of(Mark.ALLY) + listOfNotNull(me)

    // Yükleme ekranı: takım özeti ve kendi takımının beceri kartları.
    if (loadout) {
        val enemies = of(Mark.ENEMY)
        val anti = engine.antilik(side, enemies)
        val title1 = anti?.let {
            val (a, b, w) = it.worst
            val win = engine.teamWin(map, side, enemies)
            SpannableStringBuilder().apply {
                if (win != null) {
                    span("🏆 Tahmini kazanma ", GOLD, 0.95f, true)
                    // Percent sign comes first; e.g. 0.537 shows as "%54".
                    val pct = "%${Math.round(win * 100)}"
                    // Values between 0.48 and 0.52 count as even and stay white.
                    span(pct, if (win > 0.52) GREEN else if (win < 0.48) ORANGE else Color.WHITE, 1.25f, true)
                    append("\n")
                    span("⚔ ", GOLD, 0.95f, true)
                } else {
                    span("⚔ Takım antiliği ", GOLD, 0.95f, true)
                    val pct = "%${Math.round(it.rate * 100)}  "
                    span(pct, if (it.rate > 0.52) GREEN else if (it.rate < 0.48) ORANGE else Color.WHITE, 1.25f, true)
                }
                // The label colour follows the win estimate when there is one, otherwise the team
                // rate.
                val lab = win ?: it.rate
                span(win?.let(engine::winLabel) ?: it.label,
                    if (lab > 0.52) GREEN else if (lab < 0.48) ORANGE else MUTED, 0.9f, bold = true)
                // Team sizes are shown only while a side is short; e.g. "  2v3".
                if (side.size < 3 || enemies.size < 3)
                    span("  ${side.size}v${enemies.size}", MUTED, 0.85f)
                append("\n")
                span("en zor: ${title(a)} vs ${title(b)} %${Math.round(w * 100)}",
                    if (w < 0.47) ORANGE else MUTED, 0.9f)
            }
        }
        // Kendi takımındaki her karakter için kayıtlı yıldız gücü ve alet.
        val cards = (listOfNotNull(me) + of(Mark.ALLY)).mapNotNull { name ->
            builds?.optJSONArray(name)?.let { arr ->
                SpannableStringBuilder().apply {
                    for ((sym, idx) in listOf("⭐" to 0, "🔧" to 1)) {
                        // Each build is two [slot, skill] rows, star power at 0 and gadget at 1; a
                        // missing row throws.
                        val row = arr.getJSONArray(idx)
                        val (slot, skill) = row.getInt(0) to row.getString(1)
                        // The icon goes only before the first row; the second row starts on a new
                        // line.
                        if (idx > 0) append("\n") else face(name)?.let {
                            // U+FFFC: ImageSpan için yer tutucu.
                            append("\uFFFC ")
                            // The span covers only U+FFFC, not the space after it.
                            setSpan(ImageSpan(it, DynamicDrawableSpan.ALIGN_CENTER),
                                length - 2, length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        span("$sym$slot ", GOLD, 0.95f, true)
                        span(skill, Color.WHITE, 0.95f)
                    }
                }
            }
        }
        // Cards exist only for characters with a saved build.
        return listOfNotNull(title1) + cards
    }

    // Team matchup is shown only once your own pick is known.
    val anti = if (me != null) engine.antilik(side, of(Mark.ENEMY)) else null
    val sendin = if (me != null && anti != null) {
        val (a, b, w) = anti.worst
        SpannableStringBuilder().apply {
            span("⚔ Antilik ", GOLD, 0.9f, true)
            span("%${Math.round(anti.rate * 100)}",
                if (anti.rate > 0.52) GREEN else if (anti.rate < 0.48) ORANGE else Color.WHITE,
                1.1f, true)
            span("  ${anti.label}",
                if (anti.rate > 0.52) GREEN else if (anti.rate < 0.48) ORANGE else MUTED, 0.9f, true)
            append("\n")
            span("en zor: ${title(a)} vs ${title(b)} %${Math.round(w * 100)}",
                if (w < 0.47) ORANGE else MUTED, 0.9f)
        }
    } else null

    val mapWarning = if (map == null) {
        SpannableStringBuilder().apply {
            span("⚠ Harita\nokunamadı", ORANGE, 0.9f)
        }
    } else null
    // Antilik yoksa en azından kendi seçimini göster.
    val anchor = sendin ?: me?.let {
        SpannableStringBuilder().apply {
            span("✓ Seçimin\n", GREEN, 0.9f)
            renderWho(this, face, title, font, it, GREEN)
        }
    }
    val header = listOfNotNull(mapWarning, anchor)

    val shownMap = map
    // Ban suggestions need a read map and return early, so no pick suggestions are shown in that
    // case.
    if (phase == Phase.BAN && shownMap != null) {
        val vetoes = engine.bans(shownMap, of(Mark.BANNED), pool = pool)
        if (vetoes.isNotEmpty()) {
            val lines = vetoes.mapIndexed { i, v ->
                SpannableStringBuilder().apply {
                    span("${i + 1} ", RED, 1.1f, true, font)
                    renderWho(this, face, title, font, v.name)
                    append("\n")
                    // The matchup is shown only when it is above even; otherwise the overall win
                    // rate is given.
                    val vs = v.vs?.takeIf { it.second > 0.5 }
                    if (vs != null) {
                        val (foe, w) = vs
                        span("vs ${title(foe)} %${Math.round(w * 100)}", ORANGE, 0.9f)
                    } else {
                        span("%${Math.round(v.wr * 100)} kazanır", ORANGE, 0.9f)
                    }
                    span(" · %${Math.round(v.pick * 100)} seçilir", MUTED, 0.9f)
                }
            }
            return header + SpannableStringBuilder().apply { span("⛔ Ban\n", RED, 0.9f, true); span("önerisi", RED, 0.9f) } + lines
        }
    }
    // Takım tamamsa öneri yok.
    if (side.size >= 3) return header

    val picks = engine.recommend(
        map, side, of(Mark.ENEMY), of(Mark.BANNED),
        pool = if (phase == Phase.MY_PICK && me == null) pool else null,
    )

    return header + picks.mapIndexed { i, p ->
        SpannableStringBuilder().apply {
            span("${i + 1} ", GOLD, 1.1f, true, font)
            renderWho(this, face, title, font, p.name)
            // The raw score is shown only when there is no model.
            if (!engine.hasModel)
                span("  %${Math.round(p.score * 100)}", GREEN, 1.0f, true, font)
            append("\n")
            // Eşleşme bilgisi varsa rakiplere karşı oranları göster; yoksa
            // ilk gerekçeyi ver.
            if (p.vs.isNotEmpty()) {
                span("vs ", MUTED, 0.9f)
                p.vs.entries.forEachIndexed { j, (e, wv) ->
                    if (j > 0) span(" · ", MUTED, 0.9f)
                    span("${title(e)} %${Math.round(wv * 100)}",
                        if (wv - p.meta > 0.03) GREEN else if (p.meta - wv > 0.03) ORANGE else Color.WHITE, 0.9f)
                }
            } else {
                p.reasons.firstOrNull()?.let {
                    // Reasons that start with "✓" are positive and shown in green.
                    span(it, if (it.startsWith("✓")) GREEN else ORANGE, 0.9f)
                }
            }
        }
    }
}

/** Karakter simgesi (varsa) ve adı tek satırda. */
private fun renderWho(
    b: SpannableStringBuilder, face: (String) -> Drawable?,
    title: (String) -> String, font: Typeface?,
    name: String, color: Int = Color.WHITE,
) {
    face(name)?.let {
        // The position is taken before appending, so the span covers only U+FFFC.
        val at = b.length
        // U+FFFC: ImageSpan için yer tutucu.
        b.append("\uFFFC ")
        b.setSpan(ImageSpan(it, DynamicDrawableSpan.ALIGN_CENTER),
            at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    b.span(title(name), color, 1.1f, true, font)
}
