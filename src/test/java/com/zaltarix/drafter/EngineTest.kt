/*
 * Checks Engine's draft advice against a small hand-made stats table: pick recommendations and
 * their reasons, ban suggestions, the counter picture between two teams, and the model's team win
 * chance with its label. Each test builds a fresh Engine from the same JSON, so no state carries
 * over, and every expected number can be traced from the two strings below.
 */
package com.zaltarix.drafter

import kotlin.math.exp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every stats pair is [games, wins]: C against D is 8 wins in 40, which the matchup assertions
 * turn into (8 + 10) / (40 + 20) = 0.3. Map N is present but empty.
 */
class EngineTest {
    // A strong overall, B strong on map M, vs: A beats B, C loses to D; with: C and D together.
    private val stats = """{
      "tr": {"Mağara": "M"},
      "all": {"A": [100, 65], "B": [100, 45], "C": [100, 50], "D": [100, 50], "E": [100, 50], "F": [100, 50]},
      "map": {"M": {"A": [30, 10], "B": [30, 24], "C": [30, 15], "D": [30, 15], "E": [30, 15], "F": [30, 15]},
              "N": {}},
      "vs": {"A": {"B": [40, 32]}, "B": {"A": [40, 8]}, "C": {"D": [40, 8]}, "D": {"C": [40, 32]}},
      "with": {"C": {"E": [40, 32]}}
    }"""
    private val model = """{"main": {"A": 0.2, "B": -0.1, "C": 0, "D": 0.1, "E": 0, "F": -0.1},
      "map": {"M": {"B": 0.5}}, "syn": {"A": {"B": 0.2}}, "vs": {"A": {"D": 0.4}}}"""

    /**
     * The model travels inside the same JSON under "model"; without it hasModel is false and
     * teamWin gives null.
     */
    private fun engine(withModel: Boolean = false) =
        Engine(JSONObject(stats).apply { if (withModel) put("model", JSONObject(model)) })

    @Test fun recommendWithoutModelRanksAndExplains() {
        val e = engine()
        assertEquals(false, e.hasModel)
        val picks = e.recommend("M", listOf("C"), listOf("D"), listOf("F"), top = 6)
        assertTrue(picks.none { it.name in setOf("C", "D", "F") })
        assertEquals(listOf("A", "B", "E"), picks.map { it.name }.sorted())
        assertTrue(picks.first { it.name == "B" }.reasons.contains("✓ Bu haritada güçlü (%66)"))
        assertTrue(picks.first { it.name == "A" }.reasons.contains("⚠ Bu haritada zayıf (%45)"))
        // The with table holds only C→E, so E picked beside ally C gets no synergy reason: a pair
        // is read from the candidate's side, as C's reason with ally E below shows.
        assertTrue(picks.first { it.name == "E" }.reasons.contains("✓ C ile uyumlu").not())
        // The pool keeps only its own characters; mastery lifts a candidate.
        assertEquals(listOf("E"), e.recommend("M", emptyList(), emptyList(), emptyList(), mine = mapOf("E" to 0)).map { it.name })
        val plain = e.recommend("M", emptyList(), emptyList(), emptyList(), mine = mapOf("E" to 0)).single().score
        val loved = e.recommend("M", emptyList(), emptyList(), emptyList(), mine = mapOf("E" to 4000)).single().score
        // Only the mastery value differs between the two calls, so the score gap is the whole
        // mastery term: Engine.MASTERY for 4000 points against 0.
        assertEquals(Engine.MASTERY, loved - plain, 1e-9)
        // An ally's synergy and an enemy's counter are reasons with 10 games or more.
        val e2 = e.recommend("M", listOf("E"), listOf("D"), emptyList(), top = 6).first { it.name == "C" }
        assertTrue(e2.reasons.toString(), e2.reasons.containsAll(listOf("⚠ D karşısında zayıf", "✓ E ile uyumlu")))
        // C's vs map holds its shrunk rate against each enemy, here 0.3 from 8 wins in 40 games.
        assertEquals((8 + 10.0) / 60, e2.vs.getValue("D"), 1e-9)
    }

    @Test fun recommendWithModelUsesTheLogit() {
        val e = engine(withModel = true)
        assertTrue(e.hasModel)
        // B's map term lifts it over A, but A's matchup against D puts A first.
        val picks = e.recommend("M", emptyList(), listOf("D"), emptyList(), top = 2)
        assertEquals(listOf("A", "B"), picks.map { it.name })
        // D's matchup against an enemy A is the mirror of A's against D.
        assertEquals("D", e.recommend("M", emptyList(), listOf("A"), emptyList(), top = 5).last().name)
    }

    @Test fun bansWithAndWithoutPool() {
        val e = engine()
        // Without a pool: power times pick share; B is strongest on M.
        val bans = e.bans("M", listOf("F"))
        assertEquals("B", bans.first().name)
        assertTrue(bans.none { it.name == "F" } && bans.all { it.vs == null })
        assertEquals(emptyList<Engine.Ban>(), e.bans("N", emptyList()))
        // With a pool of C: D, which beats C, gets C as its target.
        val d = e.bans("M", emptyList(), top = 6, mine = mapOf("C" to 100)).first { it.name == "D" }
        assertEquals("C", d.vs!!.first)
        // D's target carries 1 − 0.3 = 0.7, the complement of C's shrunk rate against D.
        assertEquals(1 - (8 + 10.0) / 60, d.vs!!.second, 1e-9)
    }

    @Test fun antilikAndItsLabel() {
        val e = engine()
        val a = e.antilik(listOf("A", "C"), listOf("B", "D"))!!
        // Of the cross pairs only A–B (0.7) and C–D (0.3) have data; worst is the lowest, C
        // against D.
        assertEquals(Triple("C", "D", (8 + 10.0) / 60), a.worst)
        assertNull(e.antilik(emptyList(), listOf("B")))
        assertEquals("Biz çok anti", Engine.Antilik(0.56, a.worst).label)
        assertEquals("Rakip anti", Engine.Antilik(0.45, a.worst).label)
        assertEquals("Biz biraz anti", Engine.Antilik(0.53, a.worst).label)
        assertEquals("dengeli", Engine.Antilik(0.51, a.worst).label)
    }

    @Test fun teamWinAndWinLabel() {
        assertNull(engine().teamWin("M", listOf("A", "B", "C"), listOf("D", "E", "F")))
        val e = engine(withModel = true)
        assertNull(e.teamWin("M", listOf("A", "B"), listOf("D", "E", "F")))
        // (0.2 - 0.1 + 0.5 + 0) - (0.1 + 0 - 0.1) + syn(A,B) 0.2 + vs(A,D) 0.4
        val logit = 0.6 - 0.0 + 0.2 + 0.4
        assertEquals(1 / (1 + exp(-logit)), e.teamWin("M", listOf("A", "B", "C"), listOf("D", "E", "F"))!!, 1e-9)
        // Swapping the teams negates the logit, so the two chances add up to 1.
        assertEquals(1 / (1 + exp(logit)), e.teamWin("M", listOf("D", "E", "F"), listOf("A", "B", "C"))!!, 1e-9)
        assertEquals("Biz çok anti", e.winLabel(0.62))
        assertEquals("Rakip anti", e.winLabel(0.42))
        assertEquals("Biz biraz anti", e.winLabel(0.53))
        assertEquals("dengeli", e.winLabel(0.52))
    }
}
