/*
 * Tracks a single app-update download in the shared preferences returned by CaptureService.prefs,
 * storing the DownloadManager id, a marker and the source URL together. start clears any earlier
 * attempt before enqueueing. status reads progress back through a DownloadManager query. install
 * is called once the APK file is complete. clear undoes all three pieces: the queued download, the
 * file and the stored keys.
 */
package com.zaltarix.drafter

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream

// Self-update: downloads the APK with DownloadManager and hands it to the
// system installer through a PackageInstaller session.
object Update {

    /**
     * These three preference keys are always written together by start and removed together by
     * clear.
     */
    private const val ID = "updateId"
    private const val FROM = "updateFrom"
    private const val URL = "updateUrl"

    private fun getDownloadManager(ctx: Context) =
        ctx.getSystemService(DownloadManager::class.java)

    /**
     * This is the same location start passes to setDestinationInExternalFilesDir, so install and
     * clear act on the file the download wrote.
     */
    private fun file(ctx: Context): File =
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")

    /**
     * Returns -1 when no download is recorded, and callers treat any negative value as none.
     */
    fun id(ctx: Context): Long = CaptureService.prefs(ctx).getLong(ID, -1L)

    fun start(ctx: Context, url: String) {
        // Removes any previous download and APK first, so only one update is tracked at a time.
        clear(ctx)
        val id = getDownloadManager(ctx).enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setTitle("Genes Drafter güncellemesi")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, "update.apk")
        )
        // The marker written here is the value status compares against before trusting the stored
        // id.
        CaptureService.prefs(ctx).edit()
            .putLong(ID, id)
            .putInt(FROM, 16)
            .putString(URL, url)
            .apply()
    }

    /** Download phase: status code (see [DownloadManager.COLUMN_STATUS]) and percent. */
    fun status(ctx: Context): Pair<Int, Int>? {
        val id = id(ctx)
        if (id < 0) return null
        val prefs = CaptureService.prefs(ctx)
        // A download started by another app version is discarded.
        if (prefs.getInt(FROM, 0) != 16) {
            clear(ctx); return null
        }
        val cursor = getDownloadManager(ctx).query(DownloadManager.Query().setFilterById(id))
        cursor.use {
            // If DownloadManager no longer has a row for this id, null is returned and the stored
            // state is left in place.
            if (!it.moveToFirst()) return null
            val written = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Percent uses integer division, so 3 of 7 bytes gives 300 / 7 = 42. An unknown or
            // zero total yields 0.
            return it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) to
                if (total > 0) (written * 100 / total).toInt() else 0
        }
    }

    /** The URL the current update is downloaded from. */
    fun url(ctx: Context): String? = CaptureService.prefs(ctx).getString(URL, null)

    fun clear(ctx: Context) {
        // The takeIf guard keeps the -1 sentinel from being passed to remove.
        id(ctx).takeIf { it >= 0 }?.let { getDownloadManager(ctx).remove(it) }
        file(ctx).delete()
        CaptureService.prefs(ctx).edit().remove(ID).remove(FROM).remove(URL).apply()
    }

    // Streams the downloaded APK into a PackageInstaller session and commits it.
    fun install(ctx: Context) {
        val installer = ctx.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        try {
            installer.openSession(sessionId).use { session ->
                val apk = file(ctx)
                session.openWrite("apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out, 64 * 1024) }
                    // fsync flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                // Mutable: the installer attaches its own extras to this intent.
                val status = PendingIntent.getBroadcast(
                    ctx, sessionId, Intent(ctx, InstallReceiver::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                session.commit(status.intentSender)
            }
        } catch (e: Exception) {
            Log.w("drafter", "güncelleme kurulamadı", e)
            installer.abandonSession(sessionId)
        }
    }
}
