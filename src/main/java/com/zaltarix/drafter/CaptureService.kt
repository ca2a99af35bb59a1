/*
 * Runs a foreground service that mirrors the screen into an ImageReader, reads each frame with
 * on-device text recognition through DraftReader, feeds the results to a DraftTracker, and shows
 * the rendered advice lines in an overlay. The companion object holds the preference-backed state
 * and the HTTP calls that refresh the subscription, player profile, per-rank stats and version
 * info. Frames are pulled on the main looper by a tick that re-posts itself. The next tick is
 * posted from the read callback, or after 200 ms when no image is ready. The rest of the file
 * holds palette constants, span helpers and DraftTracker.render, which turns tracker state and
 * Engine results into styled lines.
 */
package com.zaltarix.drafter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.WindowManager
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class CaptureService : Service() {

    /**
     * Static helpers that other components can call without a running service; all persisted state
     * goes through prefs().
     */
    companion object {
        /**
         * Read across threads; set in onStartCommand and cleared in onDestroy.
         */
        @Volatile
        var running = false

        const val TAG = "drafter"
        const val API = "https://api.example"
        const val REPORT = "report.png"

        // lig anahtarı -> görünen ad
        val RANKS = linkedMapOf("elmas" to "Elmas", "gizemli" to "Gizemli", "efsanevi" to "Efsanevi+")

        /**
         * One private preferences file holds every key used here: until, player, rankedRank, tag,
         * etag_<rank>, mastery, last and device.
         */
        fun prefs(ctx: Context) = ctx.getSharedPreferences("drafter", MODE_PRIVATE)

        /**
         * Maps the stored rankedRank to a stats key. With nothing stored the default 13 gives
         * "gizemli"; 12 gives "elmas", and 16 or any negative value falls to "efsanevi".
         */
        fun rank(ctx: Context): String {
            val r = prefs(ctx).getInt("rankedRank", 13)
            return when { r in 0..12 -> "elmas"; r in 13..15 -> "gizemli"; else -> "efsanevi" }
        }

        /**
         * Null when no profile is stored or the stored text does not parse as JSON.
         */
        fun player(ctx: Context): JSONObject? =
            prefs(ctx).getString("player", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

        /**
         * Generated on first use and persisted, so later calls send the same id.
         */
        private fun device(ctx: Context): String {
            prefs(ctx).getString("device", null)?.let { return it }
            return UUID.randomUUID().toString().also { prefs(ctx).edit().putString("device", it).apply() }
        }

        /**
         * Only builds the connection and sets both identifying headers; nothing is sent until the
         * caller reads responseCode, and the caller must disconnect.
         */
        fun open(ctx: Context, path: String) =
            (URL(API + path).openConnection() as HttpURLConnection).apply {
                setRequestProperty("X-Device", device(ctx))
                setRequestProperty("X-Id", Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
            }

        /**
         * Only a 200 response overwrites "until"; other codes keep the old value, and exceptions
         * are logged and returned in the Result.
         */
        fun refreshSub(ctx: Context) = runCatching {
            val c = open(ctx, "/sub").apply { connectTimeout = 10_000; readTimeout = 15_000 }
            try {
                if (c.responseCode == 200) {
                    prefs(ctx).edit()
                        .putLong("until", JSONObject(c.inputStream.bufferedReader().use { it.readText() }).getLong("until"))
                        .apply()
                }
            } finally { c.disconnect() }
        }.onFailure { Log.w(TAG, "abonelik alınamadı", it) }

        fun subUntil(ctx: Context) = prefs(ctx).getLong("until", 0L)
        /**
         * With nothing stored, "until" is 0, so this is false.
         */
        fun subscribed(ctx: Context) = subUntil(ctx) > System.currentTimeMillis()

        // null dönüşü başarı; metin doğrudan kullanıcıya gidecek sebeptir.
        fun redeem(ctx: Context, code: String): String? = runCatching {
            // The code is inserted into the path as given.
            val c = open(ctx, "/redeem/$code").apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000
            }
            try {
                when (c.responseCode) {
                    // runCatching is inline, so these returns leave redeem itself with the
                    // message; the finally block still disconnects.
                    404 -> return "Kod geçersiz ya da kullanılmış"
                    200 -> {}
                    else -> return "Sunucu hatası (${c.responseCode})"
                }
                // A body without "until" throws and lands in getOrElse, which reports the same
                // message as a network failure.
                prefs(ctx).edit()
                    .putLong("until", JSONObject(c.inputStream.bufferedReader().use { it.readText() }).getLong("until"))
                    .apply()
                null
            } finally { c.disconnect() }
        }.getOrElse { Log.w(TAG, "kod kullanılamadı", it); "İnternet yok" }

        // null dönüşü başarı; metin doğrudan kullanıcıya gidecek sebeptir.
        fun updatePlayer(ctx: Context): String? {
            // With no tag stored, returns at once without a request.
            val tag = prefs(ctx).getString("tag", null) ?: return "Oyuncu ID girilmedi"
            return runCatching {
                val c = open(ctx, "/player/$tag").apply { connectTimeout = 10_000; readTimeout = 15_000 }
                try {
                    when (c.responseCode) {
                        404 -> return "Bu ID ile oyuncu yok: #$tag"
                        200 -> {}
                        else -> return "Sunucu hatası (${c.responseCode})"
                    }
                    val text = c.inputStream.bufferedReader().use { it.readText() }
                    val player = JSONObject(text)
                    // Stores the raw text and rankedRank; a missing rankedRank becomes 0, which
                    // rank() maps to "elmas". Writing "player" also triggers onPlayer in a running
                    // service.
                    prefs(ctx).edit().putString("player", text).putInt("rankedRank", player.optInt("rankedRank")).apply()
                    null
                } finally { c.disconnect() }
            }.getOrElse {
                Log.w(TAG, "oyuncu alınamadı", it)
                "Bağlanılamadı (${it.javaClass.simpleName}: ${it.message?.take(60)}), son alınan bilgi kullanılıyor"
            }
        }

        // kapalıysa havuzdaki kupa değerleri sıfırlanarak kullanılır.
        fun mastery(ctx: Context) = prefs(ctx).getBoolean("mastery", true)

        // rank verilerini yerleşik paketle başlatıyoruz, daha sonra sunucudakiyle güncelliyoruz.
        fun loadEngine(ctx: Context, rank: String = rank(ctx)) = Engine(JSONObject(statsText(ctx, rank)))

        /**
         * A downloaded file in filesDir takes precedence over the bundled asset, so an asset must
         * exist for each rank key.
         */
        fun statsText(ctx: Context, rank: String = rank(ctx)): String {
            val f = File(ctx.filesDir, "stats/$rank.json")
            return if (f.exists()) f.readText()
                   else ctx.assets.open("stats/$rank.json").bufferedReader().use { it.readText() }
        }

        // her lig için en fazla iki deneme; ETag ile yalnızca değişen veri indirilir.
        fun updateStats(ctx: Context): Boolean {
            // True if at least one rank file was replaced.
            var changed = false
            for (rank in RANKS.keys) {
                // Only an exception triggers the second attempt; a 304 or any other non-200 code
                // counts as success and leaves the file untouched.
                for (attempt in 1..2) {
                    val ok = runCatching {
                        val c = open(ctx, "/data/stats/$rank.json")
                        try {
                            c.connectTimeout = 10_000; c.readTimeout = 30_000
                            prefs(ctx).getString("etag_$rank", null)?.let { c.setRequestProperty("If-None-Match", it) }
                            if (c.responseCode == 200) {
                                val text = c.inputStream.bufferedReader().use { it.readText() }
                                Engine(JSONObject(text)) // önce sağlamasını yapıyoruz, bozuk veri kaydedilmesin.
                                // Written to a .tmp file first and then renamed, so statsText does
                                // not read a half-written file.
                                val f = File(ctx.filesDir, "stats/$rank.json").apply { parentFile!!.mkdirs() }
                                val tmp = File(f.path + ".tmp").apply { writeText(text) }
                                tmp.renameTo(f)
                                // The ETag is stored only after the file is in place, so the next
                                // request sends If-None-Match for data that is actually on disk.
                                prefs(ctx).edit().putString("etag_$rank", c.getHeaderField("ETag")).apply()
                                changed = true
                            }
                        } finally { c.disconnect() }
                    }.onFailure { Log.w(TAG, "veri güncellenemedi: $rank ($attempt. deneme): $it", it) }
                        .isSuccess
                    if (ok) break
                }
            }
            return changed
        }

        // yeni sürüm varsa indirme adresini döndürüyoruz.
        fun newVersionUrl(ctx: Context): String? = runCatching {
            // Returns the URL only when the server's versionCode is above the fixed build number
            // 16; any failure or non-200 code gives null.
            val c = open(ctx, "/data/version.json").apply { connectTimeout = 10_000; readTimeout = 15_000 }
            try {
                if (c.responseCode != 200) return null
                val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                val url = j.getString("url")
                if (j.getInt("versionCode") <= 16) null else url
            } finally { c.disconnect() }
        }.getOrNull()

        // güç seviyesi 11 ve üstü olan karakterlerin kupa sayıları
        fun loadPool(ctx: Context): Map<String, Int>? {
            // Null when there is no profile or brawlers list; an empty map when none qualify. For
            // example, power 11 with 500 trophies is kept and power 10 is dropped; a missing
            // trophies value becomes 0, and with duplicate names the last one wins.
            val me = player(ctx) ?: return null
            val list = me.optJSONArray("brawlers") ?: return null
            return (0 until list.length())
                .map { list.getJSONObject(it) }
                .filter { it.optInt("power") >= 11 }
                .associate { it.getString("name") to it.optInt("trophies") }
        }

        /**
         * The asset is read and parsed again on every call.
         */
        fun loadIcons(ctx: Context) =
            IconReader(JSONObject(ctx.assets.open("icons.json").bufferedReader().use { it.readText() }))

        fun loadBuilds(ctx: Context) =
            JSONObject(ctx.assets.open("stats/builds.json").bufferedReader().use { it.readText() })

    }

    /**
     * First assigned in grab, because engineRank starts as "" and never matches a real rank.
     */
    private lateinit var engine: Engine
    private lateinit var icons: IconReader
    private lateinit var overlay: Overlay
    private var builds: JSONObject? = null
    /**
     * Replaced only on the main thread through onPlayer; null when there is no profile.
     */
    private var pool: Map<String, Int>? = null
    /**
     * Null before start and after onDestroy; grab and the read callback stop when they see null.
     */
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private val handler = Handler(Looper.getMainLooper())
    private val ocr: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val tracker = DraftTracker()
    /**
     * Turns on periodic frame dumps when a file named "record" exists in the external files
     * directory.
     */
    private var record = false
    /**
     * The three timestamps are elapsedRealtime milliseconds.
     */
    private var lastSave = 0L
    private var lastShot = 0L
    /**
     * Starting at minus ten minutes lets the first non-draft frame with a map save a report right
     * away: at now = 5,000, 5,000 + 600,000 exceeds 600,000.
     */
    private var lastDraftShot = -600_000L
    /**
     * Resetting this to "" forces grab to rebuild the engine on its next frame.
     */
    private var engineRank = ""
    /**
     * Key of the last draft written by saveLast, used to skip identical writes.
     */
    private var lastKey = ""

    /**
     * Ignores keys other than "player". It reads the profile and pool at once, then hands both to
     * the main thread, where grab reads pool.
     */
    private val onPlayer = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != "player") return@OnSharedPreferenceChangeListener
        val me = player(this@CaptureService)
        val fresh = loadPool(this@CaptureService)
        // havuz ve oyuncu bilgisi ana thread'de güncellenir.
        handler.post { pool = fresh; DraftReader.me(me) }
    }

    /**
     * A single Runnable instance, so removeCallbacksAndMessages in onDestroy cancels every pending
     * tick.
     */
    private val tick = Runnable { grab() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // startForeground with the media projection type runs before getMediaProjection, as the
        // platform requires for screen capture from a service.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("drafter", "Drafter", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "drafter")
            .setContentTitle("Genes Drafter ekranı okuyor")
            .setSmallIcon(R.drawable.ic_launcher_mono)
            .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        running = true
        icons = loadIcons(this)
        builds = loadBuilds(this)
        // Called by hand to seed pool and DraftReader before the listener is registered.
        onPlayer.onSharedPreferenceChanged(null, "player")
        prefs(this).registerOnSharedPreferenceChangeListener(onPlayer)
        // The profile is refreshed first, then stats. If any stats file changed, clearing
        // engineRank on the main thread makes the next grab reload the engine.
        thread { updatePlayer(this); if (updateStats(this)) handler.post { engineRank = "" } }
        record = File(getExternalFilesDir(null), "record").exists()
        overlay = Overlay(this)

        // The projection permission result is required; a missing extra throws here.
        val data = intent.getParcelableExtra<Intent>("data")!!
        val mp = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent.getIntExtra("code", 0), data)
        mp.registerCallback(object : MediaProjection.Callback() {
            // When the user or system stops the projection, the service stops too, and onDestroy
            // releases everything.
            override fun onStop() = stopSelf()
        }, handler)

        val bounds = getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        // Always landscape: the longer side is the width, so 1080×2400 bounds give a 2400×1080
        // reader. Two buffered images are allowed.
        val w = maxOf(bounds.width(), bounds.height()); val h = minOf(bounds.width(), bounds.height())
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        display = mp.createVirtualDisplay("drafter", w, h, resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, handler)
        projection = mp; reader = r

        // Not sticky, because a restart would arrive without the projection intent.
        handler.post(tick); return START_NOT_STICKY
    }

    /**
     * One cycle: take the newest frame, reload the engine if the rank changed, read the frame
     * asynchronously, and schedule the next tick from the callback.
     */
    private fun grab() {
        if (projection == null) return
        // No frame yet; retry in 200 ms.
        val image = reader?.acquireLatestImage() ?: return next(200)
        val rank = rank(this)
        if (rank != engineRank) { engine = loadEngine(this, rank); engineRank = rank }
        // The image goes back to the reader at once, so only the bitmap copy lives through the
        // async read.
        val frame = image.toBitmap(); image.close()
        DraftReader.readAsync(frame, engine, icons, ocr, tracker.mySlot) { obs ->
            if (projection == null) return@readAsync frame.recycle()
            val now = SystemClock.elapsedRealtime()
            var shows = false; var lines: List<CharSequence>? = null
            if (obs != null) {
                Log.d(TAG, obs.toString())
                // Debug dumps at most every 2 s, only when a map is read and outside the ban
                // phase.
                if (record && obs.map != null && obs.phase != Phase.BAN && now - lastSave > 2_000) {
                    lastSave = now; save(frame)
                }
                shows = tracker.update(obs, now)
                val inDraft = obs.phase != null || (shows && tracker.loadout)
                // While in a draft, the report image is refreshed at most every 3 s. Outside a
                // draft, a frame with a map saves only if ten minutes have passed since the last
                // draft shot; a draft shot at 100,000 blocks these until 700,001.
                if ((inDraft || obs.map != null && now - lastDraftShot > 600_000)
                        && now - lastShot > 3_000) {
                    lastShot = now
                    if (inDraft) lastDraftShot = now
                    save(frame, File(filesDir, REPORT))
                }
                // With mastery off, every pool trophy value becomes 0. An empty render result
                // becomes null.
                if (shows) lines = tracker.render(engine, if (mastery(this)) pool else pool?.mapValues { 0 }, { card -> Ui.faceDrawable(this, card, dp(17)) }, Ui.font(this), builds).takeIf { it.isNotEmpty() }
                overlay.show(lines)
                // The last draft is persisted only while advice shows in a draft phase or on the
                // loadout screen.
                if (shows && (obs.phase != null || tracker.loadout)) saveLast()
            }
            frame.recycle()
            // Polls every 100 ms while advice is shown, otherwise every second.
            next(if (shows) 100L else 1_000L)
        }
    }

    // son draftı yalnızca değiştiğinde kaydediyoruz.
    private fun saveLast() {
        // Names are sorted within each Mark, so a reorder alone does not count as a new draft.
        val key = tracker.map + Mark.entries.joinToString { tracker.of(it).sorted().toString() }
        if (key == lastKey || tracker.map == null) return
        lastKey = key
        // Stored shape: map, rank, time as HH:mm, and one array of names per Mark name.
        val o = JSONObject().put("map", tracker.map).put("rank", engineRank)
            .put("time", SimpleDateFormat("HH:mm", Locale.ROOT).format(Date()))
        Mark.entries.forEach { o.put(it.name, JSONArray(tracker.of(it))) }
        prefs(this).edit().putString("last", o.toString()).apply()
    }

    private fun next(ms: Long) { handler.postDelayed(tick, ms) }

    /**
     * The default name has one-second precision, so two dumps in the same second overwrite each
     * other.
     */
    private fun save(bmp: Bitmap, f: File = File(getExternalFilesDir("frames"),
            "${SimpleDateFormat("HHmmss", Locale.ROOT).format(Date())}.png")) {
        // The copy is needed because the caller recycles the frame right after this returns; the
        // background thread writes to .tmp, renames it, then frees the copy.
        val copy = bmp.copy(Bitmap.Config.ARGB_8888, false)
        thread { File(f.path + ".tmp").also { tmp -> tmp.outputStream().use { copy.compress(Bitmap.CompressFormat.PNG, 100, it) } }.renameTo(f); copy.recycle() }
    }

    override fun onDestroy() {
        running = false
        prefs(this).unregisterOnSharedPreferenceChangeListener(onPlayer)
        // Pending ticks are removed first, and projection is set to null at the end, so a read
        // callback still in flight bails out instead of touching released objects.
        handler.removeCallbacksAndMessages(null)
        overlay.show(null); display?.release(); reader?.close(); projection?.stop(); projection = null
        ocr.close()
        super.onDestroy()
    }
}

/**
 * Plane 0 of an RGBA_8888 image can have row padding, so the bitmap is first sized from rowStride
 * and then cropped. For example, rowStride 9664 with pixelStride 4 gives 2416 columns, cropped to
 * a width of 2400.
 */
internal fun Image.toBitmap(): Bitmap {
    val p = planes[0]
    val padded = Bitmap.createBitmap(
        (p.rowStride / p.pixelStride), height, Bitmap.Config.ARGB_8888
    )
    padded.copyPixelsFromBuffer(p.buffer)
    if (padded.width == width) return padded
    val cropped = Bitmap.createBitmap(padded, 0, 0, width, height)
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
 * Truncates: 17 dp at density 2.75 is 46.75, which becomes 46 px.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

/**
 * The 1 dp stroke is added only when a stroke color is given.
 */
fun round(color: Int, radius: Float, stroke: Int? = null, ctx: Context) =
    GradientDrawable().apply {
        setColor(color); cornerRadius = radius
        stroke?.let { setStroke(ctx.dp(1), it) }
    }

/**
 * Appends s and styles only that range. Exclusive spans do not spread to text appended later. A
 * given font takes precedence over bold.
 */
private fun SpannableStringBuilder.span(
    s: String, color: Int, size: Float = 1f, bold: Boolean = false, font: Typeface? = null,
) {
    val start = length
    append(s)
    setSpan(ForegroundColorSpan(color), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (size != 1f) {
        setSpan(RelativeSizeSpan(size), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    when {
        font != null -> setSpan(TypefaceSpan(font), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        bold -> setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Two modes. On the loadout screen it returns a team summary plus build cards. During the draft it
 * returns a header (map warning, then matchup or own pick) followed by ban suggestions or pick
 * suggestions. The list can be empty.
 */
fun DraftTracker.render(
    engine: Engine, pool: Map<String, Int>? = null,
    face: (String) -> Drawable? = { null }, font: Typeface? = null,
    builds: JSONObject? = null,
): List<CharSequence> {
    val title = Engine::title
    val me = of(Mark.ME).firstOrNull()
    // My side is the allies plus my own pick once it is known.
    val side = of(Mark.ALLY) + listOfNotNull(me)

    // Yükleme ekranı: takım özeti ve kendi takımının beceri kartları.
    if (loadout) {
        val enemies = of(Mark.ENEMY)
        val anti = engine.antilik(side, enemies)
        val summary = anti?.let {
            val (a, b, w) = it.worst
            // When there is no team win estimate, the summary falls back to the antilik rate and
            // its label.
            val win = engine.teamWin(map, side, enemies)
            SpannableStringBuilder().apply {
                if (win != null) {
                    span("🏆 Tahmini kazanma ", GOLD, 0.95f, true)
                    // Percent sign first: a value of 0.556 gives "%56".
                    val pct = "%${Math.round(win * 100)}"
                    // Above 0.52 is green, below 0.48 is orange, and anything between is neutral.
                    span(pct, if (win > 0.52) GREEN else if (win < 0.48) ORANGE else Color.WHITE, 1.25f, true)
                    append("\n")
                    span("⚔ ", GOLD, 0.95f, true)
                } else {
                    span("⚔ Takım antiliği ", GOLD, 0.95f, true)
                    val pct = "%${Math.round(it.rate * 100)}  "
                    span(pct, if (it.rate > 0.52) GREEN else if (it.rate < 0.48) ORANGE else Color.WHITE, 1.25f, true)
                }
                val lab = win ?: it.rate
                span(win?.let(engine::winLabel) ?: it.label,
                    if (lab > 0.52) GREEN else if (lab < 0.48) ORANGE else MUTED, 0.9f, bold = true)
                // Marks an incomplete read, for example "2v3".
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
                        val row = arr.getJSONArray(idx)
                        val (slot, skill) = row.getInt(0) to row.getString(1)
                        // The face icon goes only before the first row; the second row starts on a
                        // new line.
                        if (idx > 0) append("\n") else face(name)?.let {
                            // U+FFFC: ImageSpan için yer tutucu.
                            append("\uFFFC ")
                            setSpan(ImageSpan(it, DynamicDrawableSpan.ALIGN_CENTER),
                                length - 2, length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        span("$sym$slot ", GOLD, 0.95f, true)
                        span(skill, Color.WHITE, 0.95f)
                    }
                }
            }
        }
        return listOfNotNull(summary) + cards
    }

    // In draft mode, antilik is computed only after my own pick is read.
    val anti = if (me != null) engine.antilik(side, of(Mark.ENEMY)) else null
    val matchup = if (me != null && anti != null) {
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
    val anchor = matchup ?: me?.let {
        SpannableStringBuilder().apply {
            span("✓ Seçimin\n", GREEN, 0.9f)
            renderWho(this, face, title, font, it, GREEN)
        }
    }
    val header = listOfNotNull(mapWarning, anchor)

    val shownMap = map
    // Ban suggestions need a known map. An empty suggestion list falls through to pick
    // suggestions.
    if (phase == Phase.BAN && shownMap != null) {
        val vetoes = engine.bans(shownMap, of(Mark.BANNED), mine = pool)
        if (vetoes.isNotEmpty()) {
            val lines = vetoes.mapIndexed { i, v ->
                SpannableStringBuilder().apply {
                    span("${i + 1} ", RED, 1.1f, true, font)
                    renderWho(this, face, title, font, v.name)
                    append("\n")
                    // A foe is named only when the win rate against it is above 0.5; otherwise the
                    // overall win rate is shown.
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

    // My trophy pool restricts suggestions only during my pick phase, before my own pick is read.
    val picks = engine.recommend(
        map, side, of(Mark.ENEMY), of(Mark.BANNED),
        mine = if (phase == Phase.MY_PICK && me == null) pool else null,
    )

    return header + picks.mapIndexed { i, p ->
        SpannableStringBuilder().apply {
            span("${i + 1} ", GOLD, 1.1f, true, font)
            renderWho(this, face, title, font, p.name)
            // Raw scores are shown only when the engine has no model.
            if (!engine.hasModel)
                span("  %${Math.round(p.score * 100)}", GREEN, 1.0f, true, font)
            append("\n")
            // Eşleşme bilgisi varsa rakiplere karşı oranları göster; yoksa
            // ilk gerekçeyi ver.
            if (p.vs.isNotEmpty()) {
                span("vs ", MUTED, 0.9f)
                // Colors each rate against p.meta with a 0.03 margin: with meta 0.50, 0.54 is
                // green, 0.46 is orange, and 0.52 is white.
                p.vs.entries.forEachIndexed { j, (e, wv) ->
                    if (j > 0) span(" · ", MUTED, 0.9f)
                    span("${title(e)} %${Math.round(wv * 100)}",
                        if (wv - p.meta > 0.03) GREEN else if (p.meta - wv > 0.03) ORANGE else Color.WHITE, 0.9f)
                }
            } else {
                p.reasons.firstOrNull()?.let {
                    // Reasons starting with ✓ are shown green; all others orange.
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
        val at = b.length
        // U+FFFC: ImageSpan için yer tutucu.
        b.append("\uFFFC ")
        // The span covers only the placeholder character, not the space after it.
        b.setSpan(ImageSpan(it, DynamicDrawableSpan.ALIGN_CENTER),
            at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    b.span(title(name), color, 1.1f, true, font)
}
