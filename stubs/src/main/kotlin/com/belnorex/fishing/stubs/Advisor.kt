// Part of the stand-in for the app's backend (tests and the start command): a plain stand-in for
// the AI model behind the fishing advice, the time machine and the master's plan. Every answer is
// computed from the city's weather (temperature, pressure and its trend, wind, sky) and fish.json.
package com.belnorex.fishing.stubs

import com.google.gson.JsonObject
import java.time.LocalDate
import kotlin.math.roundToInt

class Fish(val name: String, val temp: List<Double>, val habitat: List<String>, val families: List<String>,
           val size: String, val weight: Double, val rgb: List<Int>, val baits: List<List<String>>, val hook: String,
           val spot: String, val guide: String, val tips: String) {
    val sizeIndex get() = "SML".indexOf(size).coerceAtLeast(0)
}
class Method(val name: String, val deep: Boolean, val family: String, val habitat: List<String>, val maxWind: Int, val desc: String,
             val rod: List<String>, val line: List<String>, val leader: List<String>, val float: String, val technique: String)

/** The weather that bites depend on; temp is the water's. */
class Conditions(val temp: Double, val hi: Int, val lo: Int, val pressure: Int, val pressureDelta: Int,
                 val windScale: Int, val windDir: String, val text: String)

class Advisor(private val world: World) {
    private val data: JsonObject = world.data("fish.json")
    val fish: List<Fish> = data.getAsJsonArray("fish").map { gson.fromJson(it, Fish::class.java) }
    val methods: List<Method> = data.getAsJsonArray("methods").map { gson.fromJson(it, Method::class.java) }

    fun fishNamed(name: String) = fish.firstOrNull { it.name == name }
    fun localFish(city: City) = city.fish.mapNotNull { fishNamed(it) }

    /** Water temperature: it follows the air slowly, so half today's air, half the climate of three weeks ago. */
    fun waterTemp(city: City, date: LocalDate, air: Double) =
        maxOf(2.0, 0.5 * air + 0.5 * world.climateTemp(city, date.minusDays(20)) + 2)

    /** A day's conditions; with airNow, the water temperature of that moment (the surface warms by day). */
    fun conditions(city: City, offset: Int, airNow: Double? = null): Conditions {
        val d = world.day(city, offset)
        val water = waterTemp(city, d.date, d.mean) + (airNow?.let { (it - d.mean) * 0.2 } ?: 0.0)
        return Conditions(round1(water), d.hi, d.lo, d.pressure, d.pressure - world.day(city, offset - 1).pressure,
            d.windScale, d.windDir, d.text)
    }

    /** How well a temperature suits a [lowest, best from, best to, highest] range, 0.1..1. */
    fun tempFactor(r: List<Double>, t: Double): Double = when {
        t < r[0] || t > r[3] -> 0.1
        t < r[1] -> 0.3 + 0.7 * (t - r[0]) / (r[1] - r[0])
        t > r[2] -> 0.3 + 0.7 * (r[3] - t) / (r[3] - r[2])
        else -> 1.0
    }

    private fun skyFactor(c: Conditions, lure: Boolean) = when {
        c.text.contains("雷") || c.text.contains("暴") -> 0.55
        c.text.contains("雨") || c.text.contains("雪") -> if (lure) 0.95 else 0.88
        c.text.contains("阴") || c.text.contains("多云") -> if (lure) 1.05 else 1.0
        c.hi >= 32 -> 0.85
        else -> 0.95
    }
    private fun windFactor(c: Conditions, lure: Boolean) = when {
        c.windScale >= 6 -> 0.6
        c.windScale >= 5 -> 0.75
        c.windScale >= 4 -> if (lure) 0.95 else 0.88
        c.windScale >= 2 -> if (lure) 1.05 else 1.0
        else -> 0.95
    }
    // a falling barometer dulls the bite, a steady or slowly rising one does not
    private fun pressureFactor(c: Conditions) = (1.0 + 0.04 * c.pressureDelta.coerceAtMost(0)).coerceAtLeast(0.7)

    /** Bite rate in percent of a fish under some weather. */
    fun biteRate(f: Fish, c: Conditions, lure: Boolean = f.families.first() == "lure"): Int =
        (100 * tempFactor(f.temp, c.temp) * pressureFactor(c) * windFactor(c, lure) * skyFactor(c, lure))
            .roundToInt().coerceIn(5, 95)

    fun depth(t: Double) = when {
        t >= 30 -> "2.5-4米深水区（避暑）"
        t <= 8 -> "3-5米深水区（保温）"
        t <= 14 -> "2-3米向阳深水"
        else -> "1-2米浅滩及深浅交界"
    }

    private fun verdict(score: Int) = when {
        score >= 80 -> "非常适合出钓"; score >= 60 -> "适合出钓"; score >= 40 -> "一般，可以一试"; else -> "不建议出钓"
    }

    private fun suitability(c: Conditions, rates: List<Int>): Map<String, Any> {
        val score = if (rates.isEmpty()) 10 else rates.sortedDescending().take(3).average().roundToInt()
        val trend = when { c.pressureDelta <= -3 -> "明显下降，鱼口可能变轻"; c.pressureDelta >= 3 -> "回升，鱼情转好"; else -> "平稳" }
        val desc = "${verdict(score)}：${c.text}，气温${c.lo}~${c.hi}℃，水温约${c.temp.roundToInt()}℃，${c.windDir}${c.windScale}级，气压${c.pressure}hPa（$trend）"
        return mapOf("score" to score, "description" to desc)
    }

    private fun hhmm(min: Int) = "%02d:%02d".format(Math.floorMod(min, 1440) / 60, Math.floorMod(min, 1440) % 60)
    private fun minutes(s: String) = s.substringBefore(":").toInt() * 60 + s.substringAfter(":").toInt()

    fun bestPeriods(city: City, date: LocalDate, c: Conditions): Pair<String, String> {
        val (rise, set) = world.sunTimes(city, date).let { minutes(it.first) to minutes(it.second) }
        return when {
            c.hi >= 30 -> "${hhmm(rise - 60)}-${hhmm(rise + 90)}" to "${hhmm(set - 60)}-${hhmm(set + 90)}"
            c.hi <= 12 -> "09:30-11:30" to "13:30-15:30"
            else -> "${hhmm(rise)}-${hhmm(rise + 150)}" to "${hhmm(set - 120)}-${hhmm(set + 30)}"
        }
    }

    private fun fishInfo(f: Fish?, c: Conditions, rate: Int): Map<String, Any> {
        if (f == null) return mapOf("name" to "", "rate" to 0, "guide" to "", "tips" to "")
        val extra = listOfNotNull(
            "今日风大，选下风口".takeIf { c.windScale >= 4 },
            "雨天注意防滑".takeIf { c.text.contains("雨") },
            "气压下降，鱼口可能变轻".takeIf { c.pressureDelta <= -3 })
        return mapOf("name" to f.name, "rate" to rate, "guide" to "${f.guide}。建议钓${depth(c.temp)}，重点找${f.spot}",
            "tips" to (listOf(f.tips) + extra).joinToString("；"))
    }

    private fun hookTips(f: Fish?, c: Conditions): String {
        if (f == null) return ""
        return "${f.name}建议${f.hook}；" + when {
            c.temp < 12 -> "水温低鱼口轻，换小一号钩、细子线"
            c.temp > 28 -> "高温鱼口急，可适当加大钩号防脱钩"
            else -> "按常规钩号即可，留意漂相变化"
        }
    }

    private fun suitableFish(m: Method, local: List<Fish>) =
        local.filter { m.family in it.families && it.habitat.any { h -> h in m.habitat } }

    private fun methodList(family: String?, local: List<Fish>, c: Conditions): List<Map<String, Any>> =
        methods.filter { family == null || it.family == family }.mapNotNull { m ->
            val fits = suitableFish(m, local).sortedByDescending { biteRate(it, c, m.family == "lure") }
            if (fits.isEmpty()) return@mapNotNull null
            val avg = fits.take(2).map { biteRate(it, c, m.family == "lure") }.average()
            // bottom and far-cast methods reach the deep, warmer water in the cold; float methods suit mild days
            val depthFit = when { c.temp < 12 -> if (m.deep) 1.08 else 0.95; c.temp > 28 -> if (m.deep) 1.04 else 0.98; else -> if (m.deep) 0.97 else 1.04 }
            val windFit = if (c.windScale > m.maxWind) 0.7 else 1 - 0.04 * (c.windScale - m.maxWind + 2).coerceAtLeast(0)
            val score = round1((avg / 10 * depthFit * windFit * (0.9 + 0.1 * minOf(1.0, fits.size / 4.0))).coerceAtMost(10.0))
            mapOf("name" to m.name, "description" to "${m.desc}；本地可钓${fits.take(3).joinToString("、") { it.name }}",
                "score" to score, "depth" to depth(c.temp))
        }.sortedByDescending { it["score"] as Double }

    /** One day's advice: suitability, periods, best fish, methods, hook tips. */
    private fun dayAdvice(city: City, offset: Int, family: String?, c: Conditions): Map<String, Any> {
        val local = localFish(city).filter { family == null || family in it.families }
        val ranked = local.map { it to biteRate(it, c, family == "lure") }.sortedByDescending { it.second }
        val (morning, evening) = bestPeriods(city, world.today().plusDays(offset.toLong()), c)
        return mapOf("suitability" to suitability(c, ranked.map { it.second }),
            "bestPeriods" to mapOf("morning" to morning, "evening" to evening),
            "bestFish" to fishInfo(ranked.getOrNull(0)?.first, c, ranked.getOrNull(0)?.second ?: 0),
            "secondBestFish" to fishInfo(ranked.getOrNull(1)?.first, c, ranked.getOrNull(1)?.second ?: 0),
            "methods" to methodList(family, localFish(city), c),
            "hookTips" to hookTips(ranked.firstOrNull()?.first, c))
    }

    private fun family(method: String) = when (method) {
        "", "taiwan" -> "taiwan"; "lure" -> "lure"; else -> appError("不支持的钓法：$method")
    }

    fun fishingAdvice(c: Call): Any {
        val city = world.resolveCity(c)
        val family = family(c.q("method"))
        val today = conditions(city, 0)
        val advice = dayAdvice(city, 0, family, today).toMutableMap()
        advice["todayBestFish"] = advice.remove("bestFish")!!
        val nowCond = conditions(city, 0, world.tempAt(city, world.now().toLocalDateTime()))
        val current = localFish(city).filter { family in it.families }.maxByOrNull { biteRate(it, nowCond, family == "lure") }
        advice["currentBestFish"] = fishInfo(current, nowCond, current?.let { biteRate(it, nowCond, family == "lure") } ?: 0)
        return advice
    }

    fun timeMachine(c: Call): Any {
        val city = world.resolveCity(c)
        val names = listOf("今天", "明天", "后天")
        val week = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        return mapOf("days" to (0..6).map { off ->
            val date = world.today().plusDays(off.toLong())
            mapOf("date" to date.toString(), "dayLabel" to (names.getOrNull(off) ?: week[date.dayOfWeek.value - 1])) +
                dayAdvice(city, off, null, conditions(city, off))
        })
    }

    fun fishMethods(c: Call): Any {
        val city = world.resolveCity(c)
        val today = conditions(city, 0)
        val local = localFish(city).sortedByDescending { biteRate(it, today) }
        return mapOf(
            "localFish" to local.map { mapOf("name" to it.name, "description" to "${it.guide}（今日开口率约${biteRate(it, today)}%）") },
            "fishingMethods" to methods.mapNotNull { m ->
                val fits = suitableFish(m, local)
                if (fits.isEmpty()) null else mapOf("name" to m.name, "description" to m.desc, "suitableFish" to fits.map { it.name })
            })
    }

    fun masterAdvice(c: Call): Any {
        val city = world.resolveCity(c)
        val f = fishNamed(c.q("fish")) ?: appError("暂不支持该鱼种：${c.q("fish")}")
        val m = methods.firstOrNull { it.name == c.q("method") }
            ?: methods.firstOrNull { it.family == c.q("method") } ?: appError("暂不支持该钓法：${c.q("method")}")
        val lure = m.family == "lure"
        val cond = conditions(city, 0)
        val rate = biteRate(f, cond, lure)
        val levels = listOf("简单", "中等", "较难", "很难")
        val difficulty = levels[((if (rate >= 70) 0 else if (rate >= 45) 1 else 2) + (if (f.size == "L") 1 else 0))
            .coerceAtMost(3)]
        val (morning, evening) = bestPeriods(city, world.today(), cond)
        // cold water: fishy protein baits lead; warm water: grain and sweet baits lead
        val warm = ((cond.temp - 8) / 20).coerceIn(0.15, 0.85)
        val baits = f.baits.filter { (it[1] == "lure") == lure }.ifEmpty { f.baits }
        val weights = baits.map { when (it[1]) { "veg" -> warm; "meat" -> 1 - warm; else -> 1.0 } }
        val pct = weights.map { (it / weights.sum() * 100).roundToInt() }.toMutableList()
        if (pct.isNotEmpty()) pct[0] += 100 - pct.sum()
        val habitatOk = f.habitat.any { it in m.habitat }
        return mapOf(
            "suitability" to "${verdict(rate)}（${f.name}今日开口率约$rate%）",
            "difficulty" to difficulty,
            "spotSelection" to mapOf(
                "priority" to f.spot + when { cond.temp >= 28 -> "，高温时选树荫、深水或进水口"; cond.temp <= 12 -> "，低温时选向阳背风处"; else -> "" },
                "alternative" to if (lure) "桥墩、岬角、乱石等结构物周边" else "开阔水域的深浅交界处",
                "depth" to depth(cond.temp)),
            "rigAndTackle" to mapOf("rod" to m.rod[f.sizeIndex], "mainLine" to m.line[f.sizeIndex],
                "leader" to m.leader[f.sizeIndex], "hook" to f.hook, "float" to m.float),
            "baitSuggestion" to mapOf("isArtificial" to lure,
                "description" to if (lure) "选用${baits.joinToString("、") { it[0] }}，${if (cond.windScale >= 3) "有风浪时用亮色、动作大的假饵" else "风平浪静时用自然色假饵"}"
                    else if (warm > 0.5) "水温较高，以素饵、果酸味为主，少量腥饵" else "水温偏低，以腥香荤饵为主",
                "baits" to baits.mapIndexed { i, b -> mapOf("name" to b[0], "percentage" to pct[i]) }),
            "technique" to "${m.technique}。${f.tips}" + if (habitatOk) "" else "（注意：${m.name}并非${f.name}的常用钓法）",
            "timeSuggestion" to if (cond.hi <= 12) mapOf("bestTime" to evening, "secondBest" to morning)
                else mapOf("bestTime" to morning, "secondBest" to evening),
            "precautions" to listOfNotNull(
                "雷雨天气远离高压线和空旷水边".takeIf { cond.text.contains("雷") },
                "雨天路滑，注意岸边安全".takeIf { cond.text.contains("雨") && !cond.text.contains("雷") },
                "风力${cond.windScale}级，注意站位安全".takeIf { cond.windScale >= 5 },
                "高温注意防暑补水".takeIf { cond.hi >= 32 },
                "低温注意保暖防滑".takeIf { cond.lo <= 2 },
                "留意潮汐时间，涨潮前撤离礁石".takeIf { "sea" in m.habitat && world.weatherOf(city).tide != null },
                "遵守当地禁渔期和禁钓区规定").joinToString("；"))
    }
}
