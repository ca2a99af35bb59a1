/*
 * Builds a subscription screen entirely in code: a scrollable column with a header, a feature
 * card, three duration cards, a purchase button and a code-entry card. onCreate adds the views in
 * screen order and calls select last, because select needs both the card list and the buy button
 * to exist. Picking a card only changes the highlight and the button text; the button opens the
 * same STORE address for every plan. Redeeming a code calls CaptureService.redeem on a worker
 * thread and posts the result back to the UI thread, where showState repaints the status pill from
 * the stored expiry.
 */
package com.zaltarix.drafter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Uygulama içi abonelik ekranı. Kartlarla süre seçimi; satın alma düğmesi
 * mağaza bağlantısını açar, alttaki alanla satın alınan kod etkinleştirilir.
 */
class SubscribeActivity : Activity() {

    /**
     * Index into PLANS. Starting at 1 preselects the 3-month card.
     */
    private var plan = 1
    /**
     * These four lateinit views are assigned while onCreate builds the screen: codeBox and msg in
     * codeCard, state in hero, and buy directly. select, showState and say must not run before
     * that.
     */
    private lateinit var codeBox: EditText
    private lateinit var msg: TextView
    private lateinit var buy: TextView
    private lateinit var state: TextView
    /**
     * Cards are added in PLANS order, so a card's position here equals its PLANS index, which
     * select relies on.
     */
    private val plans = ArrayList<View>()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.statusBarColor = Ui.NAVY
        window.navigationBarColor = Ui.NAVY2
        // isFillViewport stretches a short column to the full screen height, so the gradient
        // covers the whole window.
        val sv = ScrollView(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Ui.NAVY, Ui.NAVY2))
            isFillViewport = true
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(10), dp(18), dp(30))
        }

        // Üst satır: geri + sağda marka
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            Ui.title(this, "‹", 34f, Ui.CYAN).apply {
                setPadding(dp(4), 0, dp(16), dp(4))
                // The back glyph closes the screen without any other cleanup.
                setOnClickListener { finish() }
            },
        )
        // A zero-width spacer with weight 1 takes all leftover width and pushes the logo to the
        // right edge.
        top.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        top.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.genes_drafter_mark_v2)
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LinearLayout.LayoutParams(dp(34), dp(34)),
        )
        root.addView(top)

        // ── Hero ──
        root.addView(hero(), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(6) })

        // ── Özellik kartı ──
        root.addView(features(), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(18) })

        // ── Plan seçimi ──
        root.addView(heading("SÜRE SEÇ"))
        val row = LinearLayout(this)
        // Each card has zero width and weight 1, so the three cards share the row equally whatever
        // their text is.
        PLANS.forEachIndexed { i, pair ->
            row.addView(
                planCard(i, pair.first, pair.second),
                LinearLayout.LayoutParams(0, WRAP, 1f).apply {
                    // Only the first two cards get an end margin, which leaves gaps between cards
                    // and none after the last one.
                    if (i < 2) marginEnd = dp(8)
                },
            )
        }
        root.addView(row)

        // ── Ana CTA: Discord üzerinden kod al ──
        buy = cleanTitle("", 19f, 0xFF2A1A00.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(4))
            background = Ui.button(this@SubscribeActivity, 0xFFFFE066.toInt(), 0xFFFFB800.toInt(), 0xFFB57F00.toInt())
            // The same address opens for every plan; the selected plan only changes the label.
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE))) }
        }
        root.addView(buy, LinearLayout.LayoutParams(MATCH, dp(58)).apply { topMargin = dp(14) })
        root.addView(
            label("Kodlar itemsatış'ta satılır; ilan bağlantısı Discord'da.", 12f, 0xFF7582AB.toInt()).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, 0)
            },
        )

        // ── Kodunu kullan ──
        root.addView(heading("KODUN VAR MI?"))
        root.addView(codeCard())

        root.addView(
            label("Kod yalnız bu telefonda çalışır; süre kalan sürenin üstüne eklenir.", 11f, MUTED).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(14), 0, 0)
            },
        )

        sv.addView(root)
        setContentView(sv)
        // This must stay after buy and all plan cards exist, or select would touch an
        // uninitialised view or an empty list.
        select(plan)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the status on every return to the screen, for example after the store page,
        // since the expiry may have changed. state is already set because onCreate runs first.
        showState()
    }

    // ---------------- Üniteler ----------------

    private fun hero(): LinearLayout {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        box.center(label("GENES DRAFTER", 12f, 0xFF8F9AC0.toInt(), bold = true).apply { letterSpacing = 0.2f })

        val heroLine = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        heroLine.addView(Ui.title(this, "DRAFT ", 30f, Color.WHITE))
        heroLine.addView(
            Ui.title(this, "PRO", 26f, INK).apply {
                // A zero-radius, fully transparent shadow layer makes this badge text draw with no
                // visible shadow.
                setShadowLayer(0f, 0f, 0f, 0)
                setPadding(dp(10), 0, dp(10), dp(2))
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFFFFE066.toInt(), 0xFFFFB800.toInt()))
                    .apply { cornerRadius = dp(12).toFloat() }
            },
        )
        box.center(heroLine)

        box.center(label("Her draftta doğru seçimi yap.", 14f, 0xFFC1CBE7.toInt()).apply { setPadding(0, dp(6), 0, dp(14)) })
        // Left empty here; showState sets its text, colour and background.
        state = cleanTitle("", 13f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(8), dp(16), dp(9))
        }
        box.center(state)
        return box
    }

    private fun features(): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF263B79.toInt(), 0xFF161D43.toInt()),
            ).apply { cornerRadius = dp(22).toFloat(); setStroke(dp(1), 0xFF5272D4.toInt()) }
            setPadding(dp(16), dp(6), dp(16), dp(6))
        }
        card.addView(feature("▶", Ui.CYAN, "Canlı koç", "Draft ekranını okur, en güçlü seçimi oyunun üstünde gösterir"))
        card.addView(feature("3v3", GOLD, "Draft Lab", "Oyunu açmadan harita ve takım dene"))
        card.addView(feature("↻", GREEN, "Her gün güncel meta", "Rankına göre yenilenen kazanma verisi"))
        return card
    }

    private fun feature(icon: String, color: Int, title: String, sub: String): LinearLayout {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(10), 0, dp(10)) }
        row.addView(
            Ui.title(this, icon, if (icon.length > 1) 13f else 18f, color).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    setColor(0xFF111936.toInt())
                    cornerRadius = dp(13).toFloat()
                    // Keeps the colour's RGB and forces alpha to 0x88, e.g. 0xFF00FF00 becomes
                    // 0x8800FF00 for a semi-transparent outline.
                    setStroke(dp(1), (color and 0xFFFFFF) or 0x88000000.toInt())
                }
            },
            LinearLayout.LayoutParams(dp(44), dp(44)),
        )
        val txt = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(13), 0, 0, 0) }
        // The Turkish locale maps "i" to "İ", so "Canlı koç" becomes "CANLI KOÇ".
        txt.addView(cleanTitle(title.uppercase(Locale("tr")), 15f, Color.WHITE))
        txt.addView(label(sub, 12f, 0xFF9EABD0.toInt()).apply { setPadding(0, dp(2), 0, 0) })
        row.addView(txt, LinearLayout.LayoutParams(0, WRAP, 1f))
        return row
    }

    private fun heading(s: String) = cleanTitle(s, 13f, 0xFF8F9AC8.toInt()).apply {
        letterSpacing = 0.06f
        setPadding(dp(2), dp(22), 0, dp(10))
    }

    private fun label(s: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Adds the card to plans as a side effect, so each index must be built once or select would
     * paint duplicates.
     */
    private fun planCard(i: Int, months: Int, badge: String?): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(8), 0, dp(14))
        }
        // Rozet şeridi (her kartta aynı yükseklik; yalnız POPÜLER/AVANTAJLI'da dolu)
        val badgeView = label(badge ?: " ", 9f, INK, bold = true).apply {
            letterSpacing = 0.06f
            setPadding(dp(8), dp(2), dp(8), dp(3))
            if (badge != null) background = GradientDrawable().apply { setColor(GOLD); cornerRadius = dp(8).toFloat() }
        }
        card.center(badgeView)
        card.center(Ui.title(this, months.toString(), 36f, Color.WHITE).apply { setPadding(0, dp(4), 0, 0) })
        card.center(cleanTitle("AY", 14f, 0xFFE8EDFF.toInt()))
        // Assumes 30-day months, e.g. 6 shows "180 gün".
        card.center(
            label("${months * 30} gün", 11f, MUTED).apply { setPadding(0, dp(6), 0, 0) },
        )
        card.setOnClickListener { select(i) }
        plans.add(card)
        return card
    }

    /**
     * Wraps the child at its natural size so the parent's CENTER_HORIZONTAL gravity can centre it.
     */
    private fun LinearLayout.center(v: View) {
        addView(v, LinearLayout.LayoutParams(WRAP, WRAP))
    }

    /**
     * Repaints every card with a fresh drawable. The selected one gets a gold 2dp stroke and warm
     * gradient, the rest a 1dp panel edge.
     */
    private fun select(i: Int) {
        plan = i
        plans.forEachIndexed { idx, v ->
            val sel = idx == i
            v.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (sel) intArrayOf(0xFF3B3216.toInt(), 0xFF1B1830.toInt())
                else intArrayOf(Ui.PANEL_2, Ui.PANEL),
            ).apply { cornerRadius = dp(18).toFloat(); setStroke(if (sel) dp(2) else dp(1), if (sel) GOLD else Ui.PANEL_EDGE) }
        }
        buy.text = "${PLANS[i].first} AYLIK KOD AL"
    }

    private fun codeCard(): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.surface(this@SubscribeActivity)
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = Ui.field(this@SubscribeActivity)
            setPadding(dp(14), dp(3), dp(3), dp(3))
        }
        codeBox = EditText(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            hint = "ABCDE12345"
            textSize = 16f
            letterSpacing = 0.12f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF4A5480.toInt())
            background = null
            setSingleLine(true)
            // The caps flag only suggests capitals to the keyboard; redeem still uppercases
            // whatever is typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Redeems on any editor action, and returning false leaves the event unconsumed so
            // default handling still runs.
            setOnEditorActionListener { _, _, _ -> redeem(); false }
        }
        row.addView(codeBox, LinearLayout.LayoutParams(0, MATCH, 1f))
        row.addView(
            cleanTitle("ETKİNLEŞTİR", 13f, 0xFF06210F.toInt()).apply {
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(3))
                background = Ui.button(this@SubscribeActivity, 0xFF7CFF8A.toInt(), 0xFF2FCB4A.toInt(), 0xFF167A28.toInt(), 10)
                setOnClickListener { redeem() }
            },
            LinearLayout.LayoutParams(dp(118), dp(44)),
        )
        card.addView(row, LinearLayout.LayoutParams(MATCH, dp(52)))

        // Hidden until say first shows a message.
        msg = label("", 13f, MUTED, bold = true).apply {
            setPadding(dp(2), dp(10), 0, 0)
            visibility = View.GONE
        }
        card.addView(msg)
        return card
    }

    // ---------------- Mantık ----------------

    private fun redeem() {
        // Uppercases and drops every non-letter/digit, e.g. "ab-12 c" becomes "AB12C", so spaces
        // and dashes in pasted codes are ignored.
        val code = codeBox.text.toString().uppercase().filter { it.isLetterOrDigit() }
        if (code.isEmpty()) {
            say("Satın aldığın kodu yaz", ORANGE)
            return
        }
        say("Kod kontrol ediliyor…", MUTED)
        // The call runs off the main thread. A null result means success, and any other string is
        // shown as the error.
        thread {
            val err = CaptureService.redeem(this, code)
            runOnUiThread {
                say(err ?: "Kod etkinleşti. İyi draftlar!", if (err == null) GREEN else ORANGE)
                // The box is cleared only on success, so a mistyped code stays for correction.
                if (err == null) codeBox.text.clear()
                // Re-reads the expiry so the pill reflects the extension right away.
                showState()
            }
        }
    }

    private fun say(s: String, color: Int) {
        msg.text = s
        msg.setTextColor(color)
        msg.visibility = View.VISIBLE
    }

    private fun showState() {
        // Milliseconds until expiry, which is negative once it has passed.
        val left = CaptureService.subUntil(this) - System.currentTimeMillis()
        val (txt, color) = when {
            left > LIFETIME_THRESHOLD -> "ŞU AN ÜCRETSİZ" to Ui.CYAN
            // Days are truncated and then incremented, e.g. 2.5 days left gives 2 + 1 = "3 GÜN".
            left > 0 -> "KALAN SÜRE · ${left / DAY + 1} GÜN" to GREEN
            else -> "ÜCRETSİZ SÜREN DOLDU" to ORANGE
        }
        state.text = txt
        state.setTextColor(color)
        state.background = GradientDrawable().apply {
            // The fill keeps the status colour's RGB at alpha 0x22 and the stroke uses alpha 0x99,
            // so both tints follow the text colour.
            setColor(0x22000000 or (color and 0xFFFFFF))
            cornerRadius = dp(20).toFloat()
            setStroke(dp(1), 0x99000000.toInt() or (color and 0xFFFFFF))
        }
    }

    private fun cleanTitle(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        typeface = Ui.font(this@SubscribeActivity)
        includeFontPadding = false
    }

    companion object {
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        /**
         * One day in milliseconds, used to convert remaining time into days.
         */
        private const val DAY = 86_400_000L
        /** Bu eşiğin üstündeki kalan süre "şu an ücretsiz" olarak gösterilir. */
        private const val LIFETIME_THRESHOLD = 10L * 365 * DAY
        /** Satın alma düğmesinin açtığı bağlantı. */
        private const val STORE = "https://store.example/subscribe"
        /**
         * Month count paired with an optional badge text; select reads .first for the button
         * label.
         */
        private val PLANS = listOf(1 to null, 3 to "POPÜLER", 6 to "AVANTAJLI")
    }
}
