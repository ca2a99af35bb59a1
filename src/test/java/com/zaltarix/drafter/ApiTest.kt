/*
 * Runs CaptureService's server calls against the local ApiServer stub inside a Robolectric app
 * context, with the stub started before each test. The player lookup is checked for a missing tag,
 * an unknown tag and known tags, followed by the stored rank key, profile and pool. The stats
 * download is checked for a first fetch, an unchanged reply and an unreadable body. The version
 * check must answer only for a version above the stub's default.
 */
package com.zaltarix.drafter

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun start() = ApiServer.start()

    @Test fun fetchesThePlayer() {
        // With no "tag" preference yet, updatePlayer returns this message rather than null.
        assertEquals("Oyuncu ID girilmedi", CaptureService.updatePlayer(ctx))
        CaptureService.prefs(ctx).edit().putString("tag", "NOBODY9").apply()
        assertEquals("Bu ID ile oyuncu yok: #NOBODY9", CaptureService.updatePlayer(ctx))
        CaptureService.prefs(ctx).edit().putString("tag", "YENI22").apply()
        assertNull(CaptureService.updatePlayer(ctx))
        assertEquals("elmas", CaptureService.rank(ctx))
        CaptureService.prefs(ctx).edit().putString("tag", "USTA33").apply()
        assertNull(CaptureService.updatePlayer(ctx))
        assertEquals("efsanevi", CaptureService.rank(ctx))
        CaptureService.prefs(ctx).edit().putString("tag", "KAPTAN1").apply()
        assertNull(CaptureService.updatePlayer(ctx))
        assertEquals("Kaptan", CaptureService.player(ctx)!!.getString("name"))
        // The profile's rankedRank is also copied into a plain int preference.
        assertEquals(14, CaptureService.prefs(ctx).getInt("rankedRank", 0))
        assertEquals("gizemli", CaptureService.rank(ctx))
        assertEquals(mapOf("BOLT" to 1450, "NOVA" to 900, "SPARK" to 300), CaptureService.loadPool(ctx))
    }

    @Test fun keepsTheStatsFresh() {
        // Before the download the elmas engine has no "Night Harbor"; afterwards it does, so
        // loadEngine uses the saved file.
        assertFalse("Night Harbor" in CaptureService.loadEngine(ctx, "elmas").maps)
        assertTrue(CaptureService.updateStats(ctx))
        val saved = File(ctx.filesDir, "stats/elmas.json")
        // The ETag is kept per rank under "etag_" plus the rank key.
        val etag = CaptureService.prefs(ctx).getString("etag_elmas", null)!!
        assertTrue(CaptureService.RANKS.keys.all { File(ctx.filesDir, "stats/$it.json").isFile })
        assertTrue("Night Harbor" in CaptureService.loadEngine(ctx, "elmas").maps)
        // Unchanged files answer 304 and nothing is written.
        saved.setLastModified(0)
        assertFalse(CaptureService.updateStats(ctx))
        // The time was set to 0 just above, so any rewrite would change it.
        assertEquals(0L, saved.lastModified())
        // A body Engine can't read is not saved, and the ETag stays.
        ApiServer.setStats("elmas", """{"all": {"BOLT": [1]}}""")
        // The finally block puts the stub's original file back, so later tests see the normal
        // stats.
        try {
            assertFalse(CaptureService.updateStats(ctx))
            assertEquals(0L, saved.lastModified())
            assertEquals(etag, CaptureService.prefs(ctx).getString("etag_elmas", null))
        } finally { ApiServer.setStats("elmas", File("stubs/api/data/stats/elmas.json").readText()) }
    }

    @Test fun offersANewerVersionOnly() {
        assertNull(CaptureService.newVersionUrl(ctx))
        ApiServer.setVersion(17, "https://api.example/data/drafter-17.apk")
        // The stub is set back to version 16 afterwards, so other tests get no offer.
        try {
            assertEquals("https://api.example/data/drafter-17.apk", CaptureService.newVersionUrl(ctx))
        } finally { ApiServer.setVersion(16, "https://api.example/data/drafter-16.apk") }
    }
}
