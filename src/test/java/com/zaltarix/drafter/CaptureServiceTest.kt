/*
 * Drives the live coach end to end under Robolectric on a 1920x1080 landscape screen, the size
 * DraftFrames draws. consent goes through MainActivity's start button to obtain the exact service
 * Intent. The service then runs with shadows in place of the projection and the ImageReader, and
 * feed pushes drawn frames one at a time while the main looper runs. After each draft screen, from
 * bans through the loadout, the overlay's visible texts are read back. Then the saved last draft,
 * the report, the stats and the recorded frames are checked before the projection is stopped.
 */
package com.zaltarix.drafter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.ApiServer
import com.zaltarix.drafter.DraftFrames.Card

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = [ShadowCaptureManager::class, ShadowCapture::class, ShadowFrameReader::class])
class CaptureServiceTest {
    private val looper = shadowOf(Looper.getMainLooper())

    /** The consent result that MainActivity hands the service, behind its subscription gate. */
    private fun consent(): Intent {
        // Order matters. The player must be fetched and a code redeemed so the subscription check
        // passes, and overlays must be allowed; otherwise toggle opens another screen instead of
        // asking for capture consent.
        ApiServer.start()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        CaptureService.prefs(a).edit().putString("tag", "KAPTAN1").apply()
        check(CaptureService.updatePlayer(a) == null)
        ApiServer.addCode("LIVE30", 30)
        check(CaptureService.redeem(a, "LIVE30") == null)
        ShadowSettings.setCanDrawOverlays(true)
        a.window.decorView.text("CANLI KOÇU BAŞLAT").performClick()
        // Needed because toggle makes its checks only after refreshSub finishes on a background
        // thread.
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        // Answering the consent request with RESULT_OK runs onActivityResult, which starts the
        // service. That started Intent is what gets returned.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent("consent"))
        return shadowOf(a.application).nextStartedService
    }

    /** Hands the service one frame and runs until it has read it and asks for the next. */
    private fun feed(bmp: Bitmap) {
        ShadowFrameReader.next = bmp
        val asked = ShadowFrameReader.asked
        // Runs one scheduled main-looper task per pass so posted work can move on. It is done once
        // the frame is taken and the reader was asked at least twice more. For example, with asked
        // at 5 before, the frame is taken on call 6, and an empty call 7 shows the service came
        // back after handling it.
        waitFor(60_000) {
            if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runToNextTask()
            ShadowFrameReader.next == null && ShadowFrameReader.asked > asked + 1
        }
    }

    /**
     * Each overlay window is taken as a ViewGroup row of TextViews. The visible children's texts
     * come back in order, so hidden entries drop out.
     */
    private fun overlay(wm: WindowManager): List<String> =
        Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }.flatMap { row ->
            (0 until (row as ViewGroup).childCount).map { row.getChildAt(it) }
                .filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
        }

    @Test fun coachesALiveDraft() {
        val intent = consent()
        val controller = Robolectric.buildService(CaptureService::class.java, intent)
        val service = controller.get()
        // The record file is made before onCreate, and the test later waits for PNG frames in the
        // frames directory.
        File(service.getExternalFilesDir(null), "record").createNewFile()
        controller.create().startCommand(0, 1)
        assertTrue(CaptureService.running)
        val wm = service.getSystemService(WindowManager::class.java)
        val map = "KRİSTAL MAĞARA"
        val bans = mapOf(0 to "RAVEN", 3 to "FLINT") // shown in the bottom band after the ban phase
        // Each frame goes in twice because DraftTracker takes a mark only after two matching
        // frames.
        fun twice(bmp: Bitmap): List<String> { feed(bmp); feed(bmp); return overlay(wm) }

        val ban = twice(DraftFrames.draw(map, "BAN PHASE", listOf(Card("BANNED", "RAVEN", 300), Card("BANNED", "FLINT", 900))))
        assertEquals("⛔ Ban\nönerisi", ban[0])
        assertEquals(4, ban.size)
        // Rows are numbered by their place from 1, and neither banned character is suggested.
        // Names show in title case, not as drawn.
        assertTrue(ban.toString(), ban.drop(1).all { it.startsWith("${ban.indexOf(it)} ") && "Raven" !in it && "Flint" !in it })

        // My turn first: picks from my pool, each with its reason.
        val mine = twice(DraftFrames.draw(map, "YOUR PICK", me = "KAPTAN", bans = bans))
        assertEquals(3, mine.size)
        // U+FFFC stands for an image span before each name, and the name ends at the line break.
        assertEquals(setOf("Bolt", "Nova", "Spark"), mine.map { it.substringAfter("\uFFFC ").substringBefore("\n") }.toSet())
        assertTrue(mine.toString(), mine.all { it.substringAfter("\n").first() in "✓⚠" })

        val picked = twice(DraftFrames.draw(map, "PICK", me = "KAPTAN", picks = mapOf(0 to "BOLT"), bans = bans))
        assertEquals("✓ Seçimin\n\uFFFC Bolt", picked[0])
        assertTrue(picked.drop(1).all { it.startsWith("${picked.indexOf(it)} ") })

        // Slots 0 to 2 are my side and 3 to 5 the enemy's, so TITAN and GRIM are the opponents
        // here.
        val matchup = twice(DraftFrames.draw(map, "PICK", me = "KAPTAN", picks = mapOf(0 to "BOLT", 1 to "NOVA", 3 to "TITAN", 4 to "GRIM"), bans = bans))
        assertTrue(matchup[0], matchup[0].startsWith("⚔ Antilik %") && "en zor: " in matchup[0])
        assertTrue(matchup.toString(), matchup.drop(1).all { "\nvs Titan %" in it && " · Grim %" in it && "Raven" !in it && "Flint" !in it })

        val full = DraftFrames.draw(map, "PICK", me = "KAPTAN", picks = mapOf(0 to "BOLT", 1 to "NOVA", 2 to "SPARK", 3 to "TITAN", 4 to "GRIM", 5 to "ECHO"), bans = bans)
        // With all six picks in, only the header row stays.
        assertEquals(1, twice(full).size)

        // The loadout screen: win estimate from the model, the hardest matchup and the build cards.
        looper.idleFor(Duration.ofSeconds(2))
        // The looper clock was moved on 2 s before this phase-less loadout frame.
        val loadout = twice(DraftFrames.draw(map))
        assertTrue(loadout[0], loadout[0].startsWith("🏆 Tahmini kazanma %") && "\nen zor: " in loadout[0])
        assertEquals("\uFFFC ⭐1 Şimşek Adım\n🔧2 Kıvılcım Topu", loadout[1])
        assertEquals(4, loadout.size)

        val last = JSONObject(CaptureService.prefs(service).getString("last", null)!!)
        // The screen showed the Turkish map name, but the English name is saved, and the rank is
        // the league from KAPTAN1's profile. These arrays are what MainActivity.showLast draws.
        assertEquals("Crystal Cave", last.getString("map"))
        assertEquals("gizemli", last.getString("rank"))
        assertEquals("""["BOLT"] ["NOVA","SPARK"] ["TITAN","GRIM","ECHO"] ["RAVEN","FLINT"]""",
            listOf("ME", "ALLY", "ENEMY", "BANNED").joinToString(" ") { last.getJSONArray(it).toString() })
        // The report and stats files are written in the background, so the test waits for them.
        waitFor { File(service.filesDir, CaptureService.REPORT).isFile && File(service.filesDir, "stats/gizemli.json").isFile }
        waitFor { service.getExternalFilesDir("frames")!!.list()!!.any { it.endsWith(".png") } }

        // The projection stops: the service stops itself and takes the overlay down.
        ShadowCaptureManager.projection!!.stop()
        // stop posts onStop to the service's handler, and idling the looper delivers it, after
        // which the service stops itself.
        looper.idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertFalse(CaptureService.running)
        assertEquals(emptyList<String>(), overlay(wm))
    }
}
