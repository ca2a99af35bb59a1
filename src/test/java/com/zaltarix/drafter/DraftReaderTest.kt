/*
 * Checks DraftReader on frames from DraftFrames, with the gizemli engine, the loaded icons and the
 * ML Kit Latin text recognizer, and also checks its norm and match helpers. read wraps the
 * callback-based readAsync and waits up to 60 s for its result. The expected Frames show how a
 * screen is read. Stamp banners and portrait sides give marks, the phase text gives the Phase, the
 * map comes back in the engine's own spelling, and the player's name under a slot gives ME and the
 * slot.
 */
package com.zaltarix.drafter

import android.graphics.Bitmap
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DraftReaderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val engine = CaptureService.loadEngine(ctx, "gizemli")

    private fun read(bmp: Bitmap, slot: Int? = null): Frame? {
        // got stays null if the reader hands back nothing.
        var got: Frame? = null; var done = false
        DraftReader.readAsync(bmp, engine, CaptureService.loadIcons(ctx),
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS), slot) { got = it; done = true }
        waitFor(60_000) { done }
        return got
    }

    @Test fun readsOneDraftFrame() {
        // Sets the player whose on-screen name marks a slot as ME. Here KAPTAN under slot 1 turns
        // SPARK into ME and gives slot 1.
        DraftReader.me(JSONObject().put("name", "Kaptan"))
        val bmp = DraftFrames.draw(map = "KRİSTAL MAĞARA", phase = "YOUR PICK", me = "KAPTAN", mySlot = 1,
            cards = listOf(DraftFrames.Card("BANNED", "RAVEN", 300), DraftFrames.Card("PICKED", "NOVA", 700, DraftFrames.BLUE),
                DraftFrames.Card("PICKED", "GRIM", 1100, DraftFrames.RED)),
            picks = mapOf(0 to "BOLT", 1 to "SPARK", 3 to "TITAN"), bans = mapOf(0 to "FLINT"))
        val f = read(bmp)!!
        // A blue banner gives ALLY, a red one ENEMY, and a BANNED stamp BANNED. Portraits in slots
        // 0 to 2 are my side, and slot 3 is the enemy's.
        assertEquals(Frame("Crystal Cave", Phase.MY_PICK, mapOf("RAVEN" to Mark.BANNED, "NOVA" to Mark.ALLY,
            "GRIM" to Mark.ENEMY, "BOLT" to Mark.ALLY, "SPARK" to Mark.ME, "TITAN" to Mark.ENEMY, "FLINT" to Mark.BANNED), 1), f)
    }

    @Test fun stampsWithoutANameAreReadAgainFromTheCrop() {
        // The faint name is lost in the whole frame and found in the stretched crop; a stamp with
        // no name under it gives nothing.
        val f = read(DraftFrames.draw(map = "SUNNY FIELD", phase = "PICK",
            cards = listOf(DraftFrames.Card("PICKED", "ECHO", 500, DraftFrames.RED, faint = true),
                DraftFrames.Card("PICKED", "", 1200, DraftFrames.BLUE))), slot = 2)!!
        assertEquals(Frame("Sunny Field", Phase.PICK, mapOf("ECHO" to Mark.ENEMY)), f)
    }

    @Test fun iconsNeedTheirLockAndBanSign() {
        val icons = CaptureService.loadIcons(ctx)
        fun marks(signs: Boolean): Map<String, Mark> {
            val bmp = DraftFrames.draw(picks = mapOf(0 to "BOLT", 2 to "NOVA", 5 to "GRIM"), bans = mapOf(1 to "ECHO", 4 to "TITAN"), signs = signs)
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            // With mySlot 2, slot 2 is ME, the other left slots are ALLY and the right slots are
            // ENEMY.
            return icons.read(px, bmp.width, bmp.height, 0, mySlot = 2)
        }
        assertEquals(mapOf("BOLT" to Mark.ALLY, "NOVA" to Mark.ME, "GRIM" to Mark.ENEMY, "ECHO" to Mark.BANNED, "TITAN" to Mark.BANNED), marks(true))
        // Without the lock and ban signs no icon counts, even with the right colours.
        assertEquals(emptyMap<String, Mark>(), marks(false))
    }

    @Test fun normAndMatch() {
        // norm uppercases, folds Turkish letters to ASCII, drops punctuation and trims.
        assertEquals("SECILDI", DraftReader.norm("Seçildi"))
        assertEquals("KRISTAL MAGARA", DraftReader.norm(" Kristal Mağara! "))
        assertEquals("TAS KOPRU", DraftReader.norm("taş köprü"))
        val known = engine.brawlers
        assertEquals("NOVA", DraftReader.match("NOVA", known))
        // match accepts a close reading, such as a digit for a letter, but not a different word or
        // a bare prefix. A single letter never matches. For maps it returns the key's own
        // spelling.
        assertEquals("GRIM", DraftReader.match("GR1M", known))
        assertNull(DraftReader.match("GRUMP", known))
        assertNull(DraftReader.match("NOV", known))
        assertNull(DraftReader.match("N", listOf("N")))
        assertEquals("Taş Köprü", DraftReader.match("TAS KOPRU", engine.trMaps.keys))
    }
}
