/*
 * Drives MainActivity under Robolectric against the local HTTPS test server: fetching a player by
 * tag, the start button's gate of subscription, overlay permission and screen-capture consent, the
 * rank and last-draft cards, and self-update through DownloadManager and PackageInstaller. Server
 * answers come back from other threads, so screen assertions go through waitFor, which pumps the
 * main looper until they hold.
 */
package com.zaltarix.drafter

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.ImageView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSettings
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * ApiServer.start returns at once after its first call, so the server and its codes, balances
     * and version persist across all tests in the JVM.
     */
    @Before fun start() = ApiServer.start()

    @Test fun fetchesThePlayerAndStartsTheLiveCoach() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        val box = root.all().filterIsInstance<EditText>().single()
        box.setText("#kaptan1"); root.text("GETİR").performClick()
        waitFor { "Kaptan · 14 · Gizemli" in root.texts() }
        // The tag is stored upper-cased and without the leading #, and the not-found message
        // prints it back the same way with # added.
        assertEquals("KAPTAN1", CaptureService.prefs(a).getString("tag", null))
        box.setText("nobody9"); root.text("GETİR").performClick()
        waitFor { "Bu ID ile oyuncu yok: #NOBODY9" in root.texts() }

        // Starts can come after background work, so the helper pumps the looper until one is
        // recorded, then pops it.
        fun started(): Intent { waitFor { shadowOf(a).peekNextStartedActivity() != null }; return shadowOf(a).nextStartedActivity }
        // No paid time: the subscription screen.
        root.text("CANLI KOÇU BAŞLAT").performClick()
        // A device the server has never seen has until 0, so it has no paid time.
        assertEquals(ComponentName(a, SubscribeActivity::class.java), started().component)
        ApiServer.addCode("LAUNCH7", 7)
        // null is the answer on success; the server now holds 7 days for this device, so the next
        // click passes the paid check.
        assertNull(CaptureService.redeem(a, "LAUNCH7"))
        // Paid, no overlay permission yet: its settings screen for this package.
        ShadowSettings.setCanDrawOverlays(false)
        root.text("CANLI KOÇU BAŞLAT").performClick()
        val overlay = started()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:com.zaltarix.drafter", overlay.dataString)
        // Then the screen-capture consent, whose result starts the service with both extras.
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric records plain startActivity calls in this queue too, with request code −1;
        // draining it leaves the consent request as the next entry.
        while (shadowOf(a).nextStartedActivityForResult != null) Unit // the screens above, without a request code
        root.text("CANLI KOÇU BAŞLAT").performClick()
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent("consent"))
        val service = shadowOf(a.application).nextStartedService
        assertEquals(ComponentName(a, CaptureService::class.java), service.component)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0))
        assertEquals("consent", service.getParcelableExtra("data", Intent::class.java)!!.action)
        assertTrue("CANLI KOÇU DURDUR" in root.texts())
    }

    @Test fun showsTheRankAndTheLastDraft() {
        val ctx = RuntimeEnvironment.getApplication()
        CaptureService.prefs(ctx).edit().putString("tag", "YENI22").commit()
        // updatePlayer returns null here and runs on this thread, so the player is stored before
        // the activity is built.
        assertNull(CaptureService.updatePlayer(ctx))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = c.get().window.decorView
        // The card shows right after setup, without pumping the looper for a fetch.
        assertTrue(root.texts().toString(), "Yeni Oyuncu · 4 · Elmas" in root.texts())
        assertTrue("SON DRAFT" !in root.texts())

        // A draft as CaptureService.saveLast stores it; the card shows on the next resume.
        val last = JSONObject().put("map", "Crystal Cave").put("rank", "gizemli").put("time", "21:05")
        mapOf("ME" to listOf("BOLT"), "ALLY" to listOf("NOVA", "SPARK"), "ENEMY" to listOf("TITAN", "GRIM", "ECHO"),
            "BANNED" to listOf("RAVEN", "FLINT")).forEach { (k, v) -> last.put(k, JSONArray(v)) }
        CaptureService.prefs(ctx).edit().putString("last", last.toString()).commit()
        c.pause().resume()
        assertTrue(root.texts().toString(), "Crystal Cave · Gizemli · 21:05" in root.texts())
        // Eight character images: 1 + 2 + 3 picks at full alpha, then the 2 bans at 0.45; the
        // exact list also proves no other ImageView is on screen.
        assertEquals(listOf(1f, 1f, 1f, 1f, 1f, 1f, 0.45f, 0.45f), root.all().filterIsInstance<ImageView>().map { it.alpha })
    }

    @Test fun updatesItself() {
        val url = "https://api.example/data/drafter-17.apk"
        // Version 17 is published so the launch finds an update; the finally puts 16 back because
        // later tests share the server.
        ApiServer.setVersion(17, url)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = try {
            c.get().also { waitFor { Update.id(it) >= 0 } }
        } finally { ApiServer.setVersion(16, "https://api.example/data/drafter-16.apk") }
        val id = Update.id(a)
        // Robolectric's DownloadManager shadow keeps the enqueued request, whose own shadow
        // exposes its URI and lets the test set its status and sizes.
        val request = Shadow.extract<ShadowDownloadManager>(a.getSystemService(DownloadManager::class.java)).getRequest(id)
        val download = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals(url, download.uri.toString())
        // While it downloads, the launcher shows its percent on resume.
        download.status = DownloadManager.STATUS_RUNNING; download.totalSize = 200; download.bytesSoFar = 50
        c.pause().resume()
        assertTrue("Güncelleme indiriliyor %25" in a.window.decorView.texts())

        val installer = a.packageManager.packageInstaller
        var finished: Boolean? = null
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished = success }
        }, Handler(Looper.getMainLooper()))
        fun complete(id: Long) = a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        // Another download's id, or ours before it succeeded, does nothing.
        complete(id + 1); complete(id)
        shadowOf(Looper.getMainLooper()).idle()
        // Both broadcasts must have been ignored: one names another download, the other comes
        // while the status is still running.
        assertEquals(emptyList<PackageInstaller.SessionInfo>(), installer.mySessions)
        download.status = DownloadManager.STATUS_SUCCESSFUL
        c.pause().resume()
        assertTrue(a.window.decorView.texts().none { it.startsWith("Güncelleme") })
        // The APK file is written where the app looks for the finished download, so the completion
        // broadcast has bytes to stream into an install session.
        File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").writeBytes(ByteArray(4096) { it.toByte() })
        complete(id)
        waitFor { finished != null }
        assertEquals(true, finished)

        // The installer's answer: a confirm screen when the user must act, silence on success.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallReceiver().onReceive(a, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertNull(shadowOf(a.application).nextStartedActivity)
        InstallReceiver().onReceive(a, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val shown = shadowOf(a.application).nextStartedActivity
        assertEquals(confirm.action, shown.action)
        // The confirm screen is started from a non-activity context, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(shown.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
