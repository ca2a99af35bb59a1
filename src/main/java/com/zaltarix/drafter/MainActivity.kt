/*
 * Builds the start screen in code and keeps it in step with CaptureService's stored preferences.
 * onCreate lays out the views once. onResume refreshes the coach button, the last-draft card and
 * the update line each time the screen returns, then checks for a newer version on a background
 * thread. The player lookup, the subscription refresh and the version check always run on a plain
 * thread and hand their result back through runOnUiThread. Starting the coach is a chain: toggle
 * checks the subscription and the overlay permission and asks for screen-capture consent, and
 * onActivityResult passes that consent to CaptureService as a foreground service.
 */
package com.zaltarix.drafter

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Açılış ekranı: oyuncu ID'si, rankı ve ligi, ustalık ayarı, canlı koçu başlatma/durdurma,
 * abonelik ve son draft. Açılışta yeni sürüm varsa güncelleme indirilir, sürerken yüzdesi görünür.
 */
class MainActivity : Activity() {

    /**
     * All five views are set once in onCreate. onResume and the click handlers use them, and
     * Android calls those only after onCreate.
     */
    private lateinit var idBox: EditText
    private lateinit var status: TextView
    private lateinit var live: TextView
    private lateinit var update: TextView
    private lateinit var last: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.statusBarColor = Ui.NAVY
        window.navigationBarColor = Ui.NAVY2
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(24))
        }
        root.addView(Ui.title(this, "GENES DRAFTER", 28f, Color.WHITE).apply { gravity = Gravity.CENTER })
        // Starts empty; showUpdate fills it or hides it on each resume.
        update = TextView(this).apply { textSize = 13f; setTextColor(Ui.CYAN); gravity = Gravity.CENTER }
        root.addView(update)

        // ── Oyuncu ID ──
        root.addView(heading("OYUNCU ID"))
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = Ui.field(this@MainActivity)
            setPadding(dp(14), dp(3), dp(3), dp(3))
        }
        idBox = EditText(this).apply {
            hint = "#ABC123"; textSize = 16f; background = null; setSingleLine(true)
            setTextColor(Color.WHITE); setHintTextColor(0xFF4A5480.toInt())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // The stored tag is kept without "#", so it is added back for display. With no tag the
            // field stays empty and the hint shows.
            setText(CaptureService.prefs(this@MainActivity).getString("tag", null)?.let { "#$it" })
        }
        row.addView(idBox, LinearLayout.LayoutParams(0, MATCH, 1f))
        row.addView(button("GETİR", 0xFF7CFF8A.toInt(), 0xFF2FCB4A.toInt(), 0xFF167A28.toInt(), 0xFF06210F.toInt()) { fetch() },
            LinearLayout.LayoutParams(dp(96), dp(44)))
        root.addView(row, LinearLayout.LayoutParams(MATCH, dp(52)))
        status = TextView(this).apply {
            textSize = 14f; setPadding(dp(2), dp(10), 0, 0)
            // Shows the player stored by an earlier lookup, or nothing if there is none.
            setTextColor(GREEN); text = playerLine()
        }
        root.addView(status)

        // ── Ustalık ──
        root.addView(Switch(this).apply {
            text = "Ustalık: kupalarını önerilerde hesaba kat"
            textSize = 14f; setTextColor(Color.WHITE); setPadding(0, dp(18), 0, dp(6))
            // The switch starts from CaptureService.mastery and writes the "mastery" preference on
            // every change, with no separate save step.
            isChecked = CaptureService.mastery(this@MainActivity)
            setOnCheckedChangeListener { _, on -> CaptureService.prefs(this@MainActivity).edit().putBoolean("mastery", on).apply() }
        })

        // ── Canlı koç ve abonelik ──
        live = button("", 0xFFFFE066.toInt(), 0xFFFFB800.toInt(), 0xFFB57F00.toInt(), 0xFF2A1A00.toInt()) { toggle() }
        // The label is set by showLive, which onResume calls, so the button is created blank.
        root.addView(live, LinearLayout.LayoutParams(MATCH, dp(58)).apply { topMargin = dp(18) })
        root.addView(button("ABONELİK", Ui.PANEL_2, Ui.PANEL, Ui.PANEL_EDGE, Color.WHITE) {
            startActivity(Intent(this, SubscribeActivity::class.java))
        }, LinearLayout.LayoutParams(MATCH, dp(52)).apply { topMargin = dp(12) })
        // Filled by showLast on each resume.
        last = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(last)

        root.addView(TextView(this).apply {
            text = DISCLAIMER; textSize = 11f; setTextColor(MUTED); gravity = Gravity.CENTER
            setPadding(0, dp(28), 0, 0)
        })
        setContentView(ScrollView(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Ui.NAVY, Ui.NAVY2))
            // fillViewport stretches root to the screen height, so the gradient covers the whole
            // screen even when the content is short.
            isFillViewport = true
            addView(root)
        })
    }

    override fun onResume() {
        super.onResume()
        // The service can stop on its own while this screen is hidden, so the button label is read
        // again from CaptureService.running.
        showLive(); showLast(); showUpdate()
        // Sunucuda yeni sürüm varsa ve henüz indirilmediyse güncelleme başlar.
        thread {
            // newVersionUrl gives null unless the server offers a version newer than the app's.
            val url = CaptureService.newVersionUrl(this) ?: return@thread
            // Only a URL that differs from the one Update.url reports starts a download, so coming
            // back to the screen doesn't start the same one again.
            if (url != Update.url(this)) runOnUiThread { Update.start(this, url) }
        }
    }

    private fun fetch() {
        // "#" and case are dropped, so "#abc123" is stored as "ABC123"; an empty field removes it.
        val tag = idBox.text.toString().trim().removePrefix("#").uppercase()
        // The tag is saved before the lookup because updatePlayer reads it from the preferences,
        // not from the field.
        CaptureService.prefs(this).edit().apply { if (tag.isEmpty()) remove("tag") else putString("tag", tag) }.apply()
        status.text = "Oyuncu aranıyor…"; status.setTextColor(MUTED)
        thread {
            // updatePlayer returns null on success, or a message to show, such as "Oyuncu ID
            // girilmedi" when no tag is stored. On success playerLine reads the freshly stored
            // player.
            val err = CaptureService.updatePlayer(this)
            runOnUiThread {
                status.text = err ?: playerLine()
                status.setTextColor(if (err == null) GREEN else ORANGE)
            }
        }
    }

    private fun toggle() {
        // When the coach is running, a click only stops the service, and the label flips at once
        // without waiting for the service to go.
        if (CaptureService.running) {
            stopService(Intent(this, CaptureService::class.java))
            return showLive(false)
        }
        // Abonelik, üstte gösterme izni, sonra ekran kaydı onayı.
        thread {
            // refreshSub runs off the main thread, and the checks below run on the UI thread after
            // it. Each click takes only the first missing step, so after subscribing or granting
            // the overlay permission the user presses the button again.
            CaptureService.refreshSub(this)
            runOnUiThread {
                when {
                    !CaptureService.subscribed(this) -> startActivity(Intent(this, SubscribeActivity::class.java))
                    !Settings.canDrawOverlays(this) ->
                        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    else -> startActivityForResult(
                        getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), CAPTURE)
                }
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Only the capture-consent result with RESULT_OK and an Intent starts the coach. A
        // cancelled consent leaves the button as it was.
        if (request != CAPTURE || result != RESULT_OK || data == null) return
        // The result code and the consent Intent travel as the "code" and "data" extras.
        // showLive(true) sets the label now instead of reading running, since
        // startForegroundService returns before the service is created.
        startForegroundService(Intent(this, CaptureService::class.java).putExtra("code", result).putExtra("data", data))
        showLive(true)
    }

    /**
     * The default reads the service's current state; callers that know the new state pass it.
     */
    private fun showLive(on: Boolean = CaptureService.running) {
        live.text = if (on) "CANLI KOÇU DURDUR" else "CANLI KOÇU BAŞLAT"
    }

    // Oyuncunun adı, rengiyle rankı ve koçun verisini kullandığı lig; örneğin "Kaptan · 14 · Gizemli".
    private fun playerLine(): CharSequence {
        // No stored player gives an empty line. Only the rank number is coloured, by Ui.rankColor,
        // and the third part looks up the league name for CaptureService.rank in RANKS.
        val me = CaptureService.player(this) ?: return ""
        val rank = me.optInt("rankedRank")
        return SpannableStringBuilder(me.optString("name")).append(" · ")
            .append("$rank", ForegroundColorSpan(Ui.rankColor(rank)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append(" · ${CaptureService.RANKS[CaptureService.rank(this)]}")
    }

    // Son draft: harita, lig ve saat; altında taraflara göre portreler, banlar soluk.
    private fun showLast() {
        // Cleared first because onResume calls this on every return; without it, cards would pile
        // up. With no saved draft the section stays empty, heading included.
        last.removeAllViews()
        val j = CaptureService.prefs(this).getString("last", null)?.let(::JSONObject) ?: return
        last.addView(heading("SON DRAFT"))
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.surface(this@MainActivity)
            setPadding(dp(14), dp(12), dp(14), dp(14))
        }
        // optString never gives null, so only an unknown rank key drops out of this list.
        val info = listOfNotNull(j.optString("map"), CaptureService.RANKS[j.optString("rank")], j.optString("time"))
        card.addView(Ui.title(this, info.joinToString(" · "), 15f, Color.WHITE))
        // Three rows: ME and ALLY together in blue, ENEMY in red, and BANNED in gold and drawn
        // dim. Names come from arrays keyed by the enum name, such as "ME". A missing array counts
        // as empty, so a side with no names gets no row.
        for ((marks, frame) in listOf(listOf(Mark.ME, Mark.ALLY) to Ui.BLUE, listOf(Mark.ENEMY) to RED, listOf(Mark.BANNED) to GOLD)) {
            val names = marks.flatMap { m -> j.optJSONArray(m.name)?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty() }
            if (names.isEmpty()) continue
            val row = LinearLayout(this).apply { setPadding(0, dp(10), 0, 0) }
            for (name in names) row.addView(Ui.faceView(this, name, frame, dim = Mark.BANNED in marks),
                LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(8) })
            card.addView(row)
        }
        last.addView(card)
    }

    // Bitmemiş bir güncelleme indirmesinin yüzdesi; yoksa satır gizlenir.
    private fun showUpdate() {
        // Update.status pairs a DownloadManager status with a percentage. A finished or failed
        // download hides the line, as no download does, and any other status shows it. For
        // example, a running download at 42 shows "Güncelleme indiriliyor %42".
        val s = Update.status(this)?.takeIf { it.first != DownloadManager.STATUS_SUCCESSFUL && it.first != DownloadManager.STATUS_FAILED }
        update.text = s?.let { "Güncelleme indiriliyor %${it.second}" }
        update.visibility = if (s == null) View.GONE else View.VISIBLE
    }

    private fun heading(s: String) = Ui.title(this, s, 13f, 0xFF8F9AC8.toInt()).apply {
        letterSpacing = 0.06f
        setPadding(dp(2), dp(22), 0, dp(10))
    }

    private fun button(s: String, top: Int, bottom: Int, edge: Int, color: Int, click: () -> Unit) =
        Ui.title(this, s, 16f, color).apply {
            gravity = Gravity.CENTER
            // A radius of 0 removes any shadow layer the title view carries.
            setShadowLayer(0f, 0f, 0f, 0)
            setPadding(0, 0, 0, dp(4))
            background = Ui.button(this@MainActivity, top, bottom, edge, 12)
            setOnClickListener { click() }
        }

    companion object {
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        /**
         * Request code that onActivityResult matches to recognise the capture-consent result.
         */
        private const val CAPTURE = 1
    }
}
