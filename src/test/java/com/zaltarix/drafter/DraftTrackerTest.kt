/*
 * Plain JUnit checks of DraftTracker's timing rules, feeding hand-made Frames with millisecond
 * times through update. A mark counts only when two frames in a row agree, and bans are dropped
 * once the ban phase ends. A frame without a phase ends the picks and may start the loadout. A new
 * ban phase, another map or a long gap starts over.
 */
package com.zaltarix.drafter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DraftTrackerTest {
    private fun f(map: String?, phase: Phase?, vararg marks: Pair<String, Mark>, slot: Int? = null) =
        Frame(map, phase, marks.toMap(), slot)

    @Test fun marksNeedTwoFramesAndBansGoAfterTheBanPhase() {
        val t = DraftTracker()
        t.update(f("M", Phase.BAN, "A" to Mark.BANNED), 0)
        assertEquals(emptyList<String>(), t.of(Mark.BANNED))
        t.update(f("M", Phase.BAN, "A" to Mark.BANNED), 100)
        // A is seen at 0 and again at 100, so the two frames agree.
        assertEquals(listOf("A"), t.of(Mark.BANNED))
        t.update(f("M", Phase.PICK, "B" to Mark.ALLY), 200)
        // The PICK frame drops A, and B has been seen only once so far.
        assertEquals(emptyList<String>(), t.of(Mark.BANNED))
        assertEquals(emptyList<String>(), t.of(Mark.ALLY))
        // A mark read differently in the next frame is not taken.
        t.update(f("M", Phase.PICK, "B" to Mark.ENEMY, slot = 1), 300)
        t.update(f("M", Phase.MY_PICK, "B" to Mark.ALLY, "C" to Mark.ENEMY), 400)
        assertEquals(emptyList<String>(), t.of(Mark.ALLY))
        t.update(f("M", Phase.MY_PICK, "B" to Mark.ALLY, "C" to Mark.ENEMY, "D" to Mark.ME), 500)
        // B agrees only at 400 and 500, after the frame at 300 read it differently. mySlot keeps
        // the 1 from the frame at 300, though later frames carry none.
        assertEquals(listOf("B"), t.of(Mark.ALLY))
        assertEquals(listOf("C"), t.of(Mark.ENEMY))
        assertEquals(1, t.mySlot)
        assertEquals(Phase.MY_PICK, t.phase)
    }

    @Test fun loadoutFillsTheTeamsFromTheLastFrame() {
        val t = DraftTracker()
        t.update(f("M", Phase.PICK, "B" to Mark.ALLY), 0)
        t.update(f("M", Phase.PICK, "B" to Mark.ALLY, "C" to Mark.ENEMY, "X" to Mark.BANNED), 100)
        // A phase-less frame on the same map returns true and keeps the last frame's teams,
        // without the bans.
        assertTrue(t.update(f("M", null), 1_000))
        assertTrue(t.loadout)
        assertEquals(listOf("C"), t.of(Mark.ENEMY))
        assertEquals(emptyList<String>(), t.of(Mark.BANNED))
        // Another map is no loadout; without a phase tracking lasts 3 s.
        val u = DraftTracker()
        u.update(f("M", Phase.PICK), 0)
        // Tracking goes on until 3 s after the last phased frame: update returns true at 2000 and
        // false at 3000.
        assertTrue(u.update(f("N", null), 2_000))
        assertFalse(u.loadout)
        assertFalse(u.update(f("N", null), 3_000))
    }

    @Test fun resetsOnNewBanPhaseMapOrLongGap() {
        fun tracked(): DraftTracker = DraftTracker().apply {
            update(f("M", Phase.PICK, "B" to Mark.ALLY, slot = 0), 0)
            update(f("M", Phase.PICK, "B" to Mark.ALLY), 100)
        }
        val ban = tracked().apply { update(f(null, Phase.BAN), 200) }
        assertEquals(emptyList<String>(), ban.of(Mark.ALLY))
        assertNull(ban.map); assertNull(ban.mySlot)
        val map = tracked().apply { update(f("N", Phase.PICK), 200) }
        assertEquals(emptyList<String>(), map.of(Mark.ALLY))
        assertEquals("N", map.map)
        // A gap of 5100 ms from the last frame resets everything.
        val gap = tracked().apply { update(f(null, Phase.PICK), 5_200) }
        assertEquals(emptyList<String>(), gap.of(Mark.ALLY))
        // A gap of 4900 ms keeps the picks, and a frame with no map keeps the old one.
        val kept = tracked().apply { update(f(null, Phase.PICK), 5_000) }
        assertEquals(listOf("B"), kept.of(Mark.ALLY))
        assertEquals("M", kept.map)
    }
}
