/*
 * Ranks draft picks and bans for a team game from a JSON snapshot of play counts and optional
 * model coefficients. The constructor flattens the "all", "map", "vs" and "with" sections into
 * path-keyed game and win counts, and the optional "model" section into coefficients. recommend
 * scores each free candidate in one of two ways: a logistic model when coefficients exist, or a
 * weighted sum of smoothed win rates when they do not. bans calls recommend to find our likely
 * picks and then scores opponents against them. Nothing changes after init, so methods can be
 * called in any order.
 */
package com.zaltarix.drafter

import kotlin.math.exp
import org.json.JSONArray
import org.json.JSONObject

class Engine(json: JSONObject) {
    /**
     * Keys are paths such as "all|b", "map|m|b", "vs|a|b" and "with|a|b"; put always writes games
     * and wins for the same key together.
     */
    private val games = HashMap<String, Int>()
    private val wins = HashMap<String, Int>()
    data class Pick(val name: String, val score: Double, val reasons: List<String>,
                    val vs: Map<String, Double> = emptyMap(), val meta: Double = 0.5)
    /**
     * rate is the mean duel rate for our side and worst is the lowest duel; for example, rate 0.55
     * gives d 0.05, which passes the 0.045 threshold and yields "Biz anti".
     */
    data class Antilik(val rate: Double, val worst: Triple<String, String, Double>) {
        val label: String get() {
            val d = rate - 0.5
            val tag = when {
                d >= 0.06 || d <= -0.06 -> "çok anti"
                d >= 0.045 || d <= -0.045 -> "anti"
                d >= 0.022 || d <= -0.022 -> "biraz anti"
                else -> return "dengeli"
            }
            return (if (d > 0) "Biz " else "Rakip ") + tag
        }
    }
    data class Ban(val name: String, val wr: Double, val pick: Double, val vs: Pair<String, Double>? = null)

    val trMaps: Map<String, String>
    private val w: Map<String, Double>
    val brawlers: List<String>
    val maps: Set<String>
    private val coef = HashMap<String, Double>()
    // Model katsayıları yüklendiyse true
    val hasModel get() = coef.isNotEmpty()

    /**
     * The array is read as [games, wins].
     */
    private fun put(path: String, gw: JSONArray) { games[path] = gw.getInt(0); wins[path] = gw.getInt(1) }
    private fun played(path: String) = games[path] ?: 0
    // K sanal oyunla önsel orana çekilmiş kazanma oranı
    private fun wr(path: String, prior: Double): Double {
        val n = played(path)
        // Worked example: 6 wins in 10 games with prior 0.5 gives (6 + 10) / 30 ≈ 0.533; with no
        // games the result equals the prior.
        return ((wins[path] ?: 0) + K * prior) / (n + K)
    }

    init {
        val tr = json.optJSONObject("tr")
        trMaps = tr?.keys()?.asSequence()?.associateWith { tr.getString(it) } ?: emptyMap()
        // Ağırlıklar JSON'da varsa onlar, yoksa varsayılanlar
        val weights = json.optJSONObject("weights")
        // Each weight key missing from the JSON falls back to the default paired with it here.
        w = listOf("map" to .30, "meta" to .20, "counter" to .25, "synergy" to .15, "draft" to .10, "pop" to .15)
            .associate { (k, d) -> k to (weights?.optDouble(k, d) ?: d) }
        val all = json.getJSONObject("all")
        brawlers = all.keys().asSequence().toList().sorted()
        brawlers.forEach { put("all|$it", all.getJSONArray(it)) }
        for (t in listOf("map", "vs", "with")) {
            val sec = json.getJSONObject(t)
            for (a in sec.keys().asSequence()) {
                val inner = sec.getJSONObject(a)
                for (b in inner.keys().asSequence()) put("$t|$a|$b", inner.getJSONArray(b))
            }
        }
        // Only maps that have a "map" section entry appear here.
        maps = json.getJSONObject("map").keys().asSequence().toSet()
        val m = json.optJSONObject("model") // yoksa sayım skoru kullanılır
        if (m != null) {
            val main = m.getJSONObject("main")
            for (b in main.keys().asSequence()) coef["main|$b"] = main.getDouble(b)
            // Map coefficients are stored once, synergy is mirrored with the same sign, and vs is
            // mirrored negated so that vs(b, a) = -vs(a, b); a key read later overwrites an
            // earlier one.
            for ((sec, sign) in listOf("map" to 0, "syn" to 1, "vs" to -1)) {
                val grp = m.getJSONObject(sec)
                for (a in grp.keys().asSequence()) {
                    val inner = grp.getJSONObject(a)
                    for (b in inner.keys().asSequence()) {
                        coef["$sec|$a|$b"] = inner.getDouble(b)
                        if (sign != 0) coef["$sec|$b|$a"] = sign * inner.getDouble(b)
                    }
                }
            }
        }
    }

    /**
     * Missing coefficients count as 0, so an unknown brawler or map adds nothing to the logit.
     */
    private fun base(map: String?, b: String): Double =
        (coef["main|$b"] ?: 0.0) + (if (map != null) coef["map|$map|$b"] ?: 0.0 else 0.0)

    // Tam takım eşleşmesi: allies+enemies en az 3'er ve model varsa kazanma olasılığı
    fun teamWin(map: String?, allies: List<String>, enemies: List<String>): Double? =
        if (hasModel && allies.size >= 3 && enemies.size >= 3) modelWin(map, allies, enemies, emptyMap()) else null
    private fun syn(a: String, b: String): Double = coef["syn|$a|$b"] ?: 0.0
    private fun vs(a: String, b: String): Double = coef["vs|$a|$b"] ?: 0.0
    private fun synSum(b: String, team: List<String>) = team.sumOf { syn(b, it) }
    private fun vsSum(b: String, foes: List<String>) = foes.sumOf { vs(b, it) }
    /**
     * Sums each unordered pair once, so three allies give three pairs.
     */
    private fun teamSyn(team: List<String>) =
        team.indices.sumOf { i -> (i + 1 until team.size).sumOf { j -> syn(team[i], team[j]) } }

    // Eksik seçimler olasılıklarla beklenen değer olarak eklenir; sonuç P(biz kazandık)
    private fun modelWin(map: String?, allies: List<String>, enemies: List<String>,
                         rest: Map<String, Double>): Double {
        // Log-odds for our side from known picks: base strength difference, synergy difference and
        // every ally-versus-enemy term.
        val ourSum = allies.sumOf { base(map, it) } - enemies.sumOf { base(map, it) } +
            teamSyn(allies) - teamSyn(enemies) +
            allies.sumOf { a -> enemies.sumOf { e -> vs(a, e) } }
        // Each open slot, 3 minus the picks made, adds the probability-weighted expected
        // contribution; teamWin passes an empty rest, so these terms vanish there.
        val our = ourSum + (3 - allies.size) *
            rest.entries.sumOf { (b, pb) -> pb * (base(map, b) + synSum(b, allies) + vsSum(b, enemies)) }
        val them = (3 - enemies.size) *
            rest.entries.sumOf { (b, pb) -> pb * (-base(map, b) - synSum(b, enemies) + allies.sumOf { vs(it, b) }) }
        // The logistic function turns the summed log-odds into P(we win).
        return 1.0 / (1.0 + exp(-(our + them)))
    }

    // Yasak önerisi: güç (genel+harita oranı) ve seçilme sıklığına göre sıralanır;
    // mine verilirse bizim adaylarımıza karşı oranı da hesaba katılır.
    fun bans(map: String, banned: Collection<String>, top: Int = 3,
             mine: Map<String, Int>? = null): List<Ban> {
        // Dividing summed picks by six turns them into a match count, which makes the pick rate
        // below a per-match share.
        val total = brawlers.sumOf { played("map|$map|$it") } / 6.0
        val allTotal = brawlers.sumOf { played("all|$it") } / 6.0
        // No picks on this map means nothing to rank and also avoids dividing by zero.
        if (total == 0.0) return emptyList()
        // When mastery is given, our top OURS candidates with an empty draft become the rivals
        // that each ban is measured against.
        val rivals = if (mine != null) recommend(map, emptyList(), emptyList(), banned, OURS, mine).map { it.name } else emptyList()
        return brawlers.filter { it !in banned }.map { b ->
            val allWr = wr("all|$b", 0.5)
            val mapWr = wr("map|$map|$b", allWr)
            val power = (allWr + mapWr) / 2.0
            val game = (played("map|$map|$b") / total + played("all|$b") / allTotal) / 2.0
            // One minus r's smoothed rate against b estimates b's rate against that rival.
            val targets = rivals.filter { it != b }.map { r -> r to (1 - wr("vs|$r|$b", wr("all|$r", 0.5))) }
            if (targets.isEmpty()) Ban(b, power, game)
            else Ban(b, (power + targets.map { it.second }.average()) / 2.0, game,
                targets.maxByOrNull { it.second })
        }.sortedByDescending { (it.wr - 0.5) * it.pick }.take(top)
    }

    // Kazanma oranını anti terimiyle özetler, ±%3 altı dengeli
    fun winLabel(w: Double): String {
        // Thresholds are wider than in Antilik; for example, 0.58 gives d 0.08, which yields "Biz
        // anti".
        val d = w - 0.5
        val tag = when {
            d >= 0.12 || d <= -0.12 -> "çok anti"
            d >= 0.07 || d <= -0.07 -> "anti"
            d >= 0.03 || d <= -0.03 -> "biraz anti"
            else -> return "dengeli"
        }
        return (if (d > 0) "Biz " else "Rakip ") + tag
    }

    // Karşılaşma anti'liği: her müttefik-rakip eşleşmesinin ortalama oranı ve en kötü eşleşme.
    fun antilik(allies: List<String>, enemies: List<String>): Antilik? {
        // Each ally-enemy duel uses the ally's rate against that enemy, pulled toward the ally's
        // overall rate; minBy picks the duel that is worst for us.
        val duels = allies.flatMap { a -> enemies.map { Triple(a, it, wr("vs|$a|$it", wr("all|$a", 0.5))) } }
        if (duels.isEmpty()) return null
        return Antilik(duels.map { it.third }.average(), duels.minBy { it.third })
    }

    fun recommend(map: String?, allies: List<String>, enemies: List<String>, bans: Collection<String>,
                  top: Int = 3, mine: Map<String, Int>? = null): List<Pick> {
        // Allies, enemies and bans are all removed from the candidate pool.
        val taken = (allies + enemies + bans).toSet()
        val pool = brawlers.filter { it !in taken }
        val needsFoes = 3 - enemies.size // bir sonraki rakibe bakmak için
        // Kaynak: havuzda bu haritada verisi olan yoksa genele düş
        val useMap = map != null && pool.any { played("map|$map|$it") > 0 }
        val src = if (useMap) "map|$map|" else "all|"
        // Clamped to at least 1 so that the popularity share cannot divide by zero.
        val total = (brawlers.sumOf { played(src + it) }.toDouble() / 6.0).coerceAtLeast(1.0)
        // Each pool member's share of pool picks serves as the chance that it fills an unseen
        // slot; the map is empty without a model.
        val probs = if (!hasModel) emptyMap<String, Double>() else pool.associateWith { played(src + it) / maxOf(pool.sumOf { c -> played(src + c) }, 1).toDouble() }
        // With a mastery map, only brawlers in it are candidates.
        return pool.filter { mine == null || it in mine }.map { b ->
            val allWr = wr("all|$b", 0.5)
            val vsMap = enemies.associateWith { wr("vs|$b|$it", allWr) }
            val swMap = allies.associateWith { wr("with|$b|$it", allWr) }
            val mapWr = if (map != null) wr("map|$map|$b", allWr) else allWr
            // Bir sonraki rakibin olası tehditleri
            val threats = if (needsFoes > 0) pool.filter { it != b }
                .map { wr("vs|$b|$it", allWr) to it }.sortedBy { it.first }.take(3) else emptyList()
            // Ustalık puanı 2000'de doyar
            val mastery = minOf((mine?.get(b) ?: 0) / 2000.0, 1.0)
            // The two branches produce scores on different scales, so scores compare only within
            // one call.
            val score = if (hasModel) {
                modelScore(map, b, allies, enemies, probs, played(src + b) / total) + MASTERY_LOGIT * mastery
            } else {
                // Model yoksa ağırlıklı oran toplamı
                w["map"]!! * mapWr + w["meta"]!! * allWr +
                    w["counter"]!! * (if (vsMap.isEmpty()) allWr else vsMap.values.average()) +
                    w["synergy"]!! * (if (swMap.isEmpty()) allWr else swMap.values.average()) +
                    w["draft"]!! * (if (threats.isEmpty()) allWr else threats.map { it.first }.average()) +
                    w["pop"]!! * played(src + b) / total + MASTERY * mastery
            }
            // The enemy rates and the overall rate travel with the pick for display, with allWr
            // filling the meta field.
            Pick(b, score, reasons(map, b, allWr, mapWr, vsMap, swMap, threats), vsMap, allWr)
        }.sortedByDescending { it.score }.take(top)
    }

    // Model skoru (logit); eksik seçimler olasılıklarla beklenen değer olarak eklenir
    private fun modelScore(map: String?, b: String, allies: List<String>, foes: List<String>,
                           probs: Map<String, Double>, pop: Double): Double =
        base(map, b) + allies.sumOf { syn(b, it) } + foes.sumOf { vs(b, it) } +
            ((3 - foes.size) * probs.entries.sumOf { (o, pb) -> pb * vs(b, o) } +
            (2 - allies.size) * probs.entries.sumOf { (o, pb) -> pb * syn(b, o) }) +
            pop

    companion object {
        /**
         * K is the number of virtual games for smoothing, MIN_N is the games needed before a
         * reason is shown, and OURS is how many of our candidates bans considers.
         */
        const val K = 20
        const val MASTERY = 0.01
        const val MASTERY_LOGIT = 0.04
        const val MIN_N = 10
        const val OURS = 5

        // Her kelimenin ilk harfini büyütür
        fun title(n: String): String = n.lowercase().split(" ").joinToString(" ") {
            it.replaceFirstChar { c -> c.titlecase() }
        }
    }

    /**
     * Rounds to a whole percent, so 0.537 becomes 54.
     */
    private fun pct(x: Double) = Math.round(x * 100)

    private fun reasons(map: String?, b: String, meta: Double,
                        mapWr: Double, vs: Map<String, Double>, sw: Map<String, Double>,
                        threats: List<Pair<Double, String>>): List<String> {
        val out = ArrayList<String>()
        // A map reason needs at least MIN_N games on the map and a gap of more than 2 points from
        // the overall rate.
        if (map != null && played("map|$map|$b") >= MIN_N) when {
            mapWr - meta > .02 -> out.add("✓ Bu haritada güçlü (%${pct(mapWr)})")
            mapWr - meta < -.02 -> out.add("⚠ Bu haritada zayıf (%${pct(mapWr)})")
        }
        // Duel and synergy reasons each need MIN_N games of that pairing and a gap of more than 3
        // points.
        for ((o, r) in vs) {
            if (played("vs|$b|$o") < MIN_N) continue
            when { r - meta > .03 -> out.add("✓ ${title(o)} karşısında iyi")
                   r - meta < -.03 -> out.add("⚠ ${title(o)} karşısında zayıf") }
        }
        for ((o, r) in sw) {
            if (played("with|$b|$o") < MIN_N) continue
            when { r - meta > .03 -> out.add("✓ ${title(o)} ile uyumlu")
                   r - meta < -.03 -> out.add("⚠ ${title(o)} ile uyumsuz") }
        }
        // Only the first listed threat that has enough games and sits more than 5 points below b's
        // overall rate produces a warning.
        threats.firstOrNull { played("vs|$b|${it.second}") >= MIN_N && meta - it.first > .05 }
            ?.let { out.add("⚠ Rakip ${title(it.second)} seçerse zorlanır") }
        return out
    }
}
