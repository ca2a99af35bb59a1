package com.zaltarix.drafter

/**
 * Ardışık karelerden seçim durumunu (harita, faz, işaretler) biriktirir.
 */
class DraftTracker {
    var map: String? = null
        private set
    var mySlot: Int? = null
        private set
    var loadout = false
        private set
    var phase: Phase? = null
        private set
    private val marks = mutableMapOf<String, Mark>()
    private var prev: Map<String, Mark> = emptyMap()
    private var lastSeen = 0L

    /** Kareyi işler; izleme hâlâ geçerliyse true döner. */
    fun update(f: Frame, now: Long): Boolean {
        val p = f.phase
        if (p == null) {
            // Faz yok ama aynı harita: yükleme ekranı sayılır.
            if (f.map != null && f.map == map && phase != Phase.BAN && now - lastSeen <= 30000) {
                if (!loadout) {
                    // Son okunan işaretleri, takımı dolmamışsa ekle.
                    for ((name, m) in prev) if (m != Mark.BANNED &&
                        name !in marks && side(m).size < 3) marks[name] = m
                    loadout = true
                }
                return true
            }
            // Without a phase, tracking stays valid for 3 s after the last phased frame.
            return now - lastSeen < 3000
        }
        loadout = false
        // Uzun aralık, yeni ban fazı veya harita değişimi: izi sıfırla.
        if (now - lastSeen > 5000 ||
            (phase != Phase.BAN && phase != null && p == Phase.BAN) ||
            (map != null && f.map != null && f.map != map)) {
            marks.clear(); map = null; mySlot = null
        }
        // Ban fazı bitince yasaklananlar silinir.
        if (phase == Phase.BAN && p != Phase.BAN) marks.values.removeAll { it == Mark.BANNED }
        lastSeen = now
        phase = p
        f.map?.let { map = it }
        f.mySlot?.let { mySlot = it }
        // Yalnız art arda iki karede aynı okunan işaretler kabul edilir.
        marks.putAll(f.marks.filter { prev[it.key] == it.value })
        prev = f.marks
        return true
    }

    fun of(m: Mark) = marks.filterValues { it == m }.keys.toList()

    // Müttefikler ve kendi seçimin aynı takımdır.
    private fun side(m: Mark) = if (m == Mark.ENEMY) of(Mark.ENEMY) else of(Mark.ALLY) + of(Mark.ME)
}
