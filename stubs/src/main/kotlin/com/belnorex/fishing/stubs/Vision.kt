// Part of the stand-in for the app's backend (tests and the start command): a plain stand-in for
// the AI model behind POST /api/weather (form data=<json>): "photo" reads water type, clarity and
// likely species from the photo's colours; "fishCatch" finds fish-sized blobs and matches their
// colour to fish.json. A dark photo, or one without water-like colour, is "无法识别".
package com.belnorex.fishing.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.pow
import kotlin.math.roundToInt

class Vision(private val world: World, private val advisor: Advisor) {

    fun analyze(c: Call): Any = when (c.json.str("mode")) {
        "photo" -> photo(decode(c.json.str("imageBase64")), c.json.str("weatherContext"))
        "fishCatch" -> catches(decode(c.json.getAsJsonArray("images")?.firstOrNull()?.asString ?: ""))
        else -> fail(400, "未知的分析模式：${c.json.str("mode")}")
    }

    private fun decode(b64: String): BufferedImage {
        if (b64.isBlank()) fail(400, "缺少图片")
        return try { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))) } catch (_: Exception) { null }
            ?: fail(400, "图片无法解码")
    }

    /** The image sampled on a grid of at most `max` columns, as RGB triples, with its grid size. */
    private fun sample(img: BufferedImage, max: Int): Triple<Array<IntArray>, Int, Int> {
        val w = minOf(max, img.width)
        val h = (img.height.toLong() * w / img.width).toInt().coerceAtLeast(1)
        val px = Array(w * h) { i ->
            val rgb = img.getRGB((i % w) * img.width / w, (i / w) * img.height / h)
            intArrayOf(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)
        }
        return Triple(px, w, h)
    }

    /** Hue (0..360), saturation and value (0..1). */
    private fun hsv(p: IntArray): DoubleArray {
        val max = p.max(); val min = p.min(); val d = (max - min).toDouble()
        val hue = when {
            d == 0.0 -> 0.0
            max == p[0] -> 60 * (((p[1] - p[2]) / d) % 6)
            max == p[1] -> 60 * ((p[2] - p[0]) / d + 2)
            else -> 60 * ((p[0] - p[1]) / d + 4)
        }.let { if (it < 0) it + 360 else it }
        return doubleArrayOf(hue, if (max == 0) 0.0 else d / max, max / 255.0)
    }

    private val unrecognised = mapOf("waterType" to "无法识别", "waterClarity" to "", "fishSpecies" to emptyList<Any>(),
        "recommendedMethods" to emptyList<Any>(), "recommendedGear" to "", "recommendedBait" to "")

    private fun photo(img: BufferedImage, context: String): Any {
        val (px, _, _) = sample(img, 120)
        val all = px.map { hsv(it) }
        val water = all.filter { it[0] in 70.0..260.0 && it[1] >= 0.18 && it[2] >= 0.18 }
        if (all.map { it[2] }.average() < 0.16 || water.size < all.size * 0.2) return unrecognised

        val hue = water.map { it[0] }.average()
        val sat = water.map { it[1] }.average()
        val value = water.map { it[2] }.average()
        val city = world.cities.firstOrNull { context.contains(it.name.removeSuffix("市")) }
        val coastal = city != null && world.weatherOf(city).tide != null
        val (habitat, waterType) = when {
            hue < 150 -> "still" to "池塘/野塘（水色偏绿，水草丰富）"
            hue < 190 -> "river" to "河流/溪流（水色青绿，有流水）"
            coastal && sat > 0.45 -> "sea" to "近海/海湾（水色湛蓝，开阔）"
            else -> "still" to "水库/湖泊（水色偏蓝，水面开阔）"
        }
        val clarityScore = value * 0.6 + sat * 0.4
        val clear = clarityScore > 0.6
        val clarity = when { clear -> "清澈，透明度约1米以上"; clarityScore > 0.4 -> "微浑，透明度约40-80厘米"; else -> "较浑，透明度不足40厘米" }

        // the temperature from the app's weather context ("今日天气：晴，23?C…"), else the season's
        val place = city ?: world.cities.first()
        val air = Regex("今日天气：[^，,\\n]*[，,]\\s*(-?\\d+)").find(context)?.groupValues?.get(1)?.toDouble()
            ?: world.climateTemp(place, world.today())
        val temp = advisor.waterTemp(place, world.today(), air)
        val cond = Conditions(temp, temp.roundToInt(), temp.roundToInt(), 1013, 0, 2, "", "")
        val local = city?.fish ?: emptyList()
        val bottom = setOf("鲫鱼", "鲤鱼", "草鱼", "鲢鳙", "罗非鱼", "梭鱼")
        val ranked = advisor.fish.filter { habitat in it.habitat }.map { f ->
            f to advisor.biteRate(f, cond) + (if (f.name in local) 20 else 0) +
                (if (clear && "lure" in f.families) 10 else 0) + (if (!clear && f.name in bottom) 10 else 0)
        }.sortedByDescending { it.second }.take(7)
        val total = ranked.sumOf { it.second }.toDouble()
        val shares = ranked.map { (it.second / total * 88).roundToInt() }
        val species = ranked.mapIndexed { i, (f, _) ->
            val rate = advisor.biteRate(f, cond)
            mapOf("name" to f.name, "percentage" to shares[i], "biteRate" to rate, "active" to (rate >= 50))
        } + mapOf("name" to "小杂鱼", "percentage" to 100 - shares.sum(),
            "biteRate" to (90 * advisor.tempFactor(listOf(4.0, 12.0, 28.0, 34.0), temp)).roundToInt(), "active" to true)

        val top = ranked.first().first
        val methods = advisor.methods.filter { habitat in it.habitat }.map { m ->
            m to ranked.filter { m.family in it.first.families }.sumOf { it.second }
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
        val m = methods.first()
        val baits = ranked.take(2).flatMap { (f, _) -> f.baits.filter { (it[1] == "lure") == (m.family == "lure") }.take(2) }
            .map { it[0] }.distinct()
        return mapOf("waterType" to waterType, "waterClarity" to clarity, "fishSpecies" to species,
            "recommendedMethods" to methods.map { it.name },
            "recommendedGear" to "${m.rod[top.sizeIndex]}，${m.line[top.sizeIndex]}，${m.leader[top.sizeIndex]}",
            "recommendedBait" to baits.joinToString("、"))
    }

    private fun catches(img: BufferedImage): Any {
        val (px, w, h) = sample(img, 160)
        if (px.map { it.max() / 255.0 }.average() < 0.12) return mapOf("catches" to emptyList<Any>())
        // background: the median colour of the border; fish: blobs of other, non-white colour
        val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } + (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
        val bg = IntArray(3) { ch -> border.map { it[ch] }.sorted()[border.size / 2] }
        fun dist(a: IntArray, b: List<Int>) = (0..2).sumOf { (a[it] - b[it]).let { d -> d * d } }.toDouble()
        val fg = BooleanArray(w * h) { i -> dist(px[i], bg.toList()) > 70.0 * 70 && px[i].min() < 235 }
        val seen = BooleanArray(w * h)
        val found = mutableListOf<Pair<Fish, Double>>()
        for (start in 0 until w * h) {
            if (!fg[start] || seen[start]) continue
            val blob = ArrayDeque(listOf(start)); seen[start] = true
            val members = mutableListOf<Int>()
            while (blob.isNotEmpty()) {
                val i = blob.removeFirst(); members += i
                for (n in listOf(i - w, i + w, if (i % w > 0) i - 1 else -1, if (i % w < w - 1) i + 1 else -1))
                    if (n in 0 until w * h && fg[n] && !seen[n]) { seen[n] = true; blob += n }
            }
            val share = members.size.toDouble() / (w * h)
            if (share < 0.015) continue
            val mean = IntArray(3) { ch -> members.sumOf { px[it][ch] } / members.size }
            val f = advisor.fish.minByOrNull { dist(mean, it.rgb) }!!
            found += f to (f.weight * (share / 0.10).pow(1.5)).coerceIn(f.weight * 0.2, f.weight * 4)
            if (found.size >= 20) break
        }
        return mapOf("catches" to found.groupBy { it.first.name }.map { (name, list) ->
            mapOf("fishName" to name, "count" to list.size, "weight" to maxOf(0.1, round1(list.sumOf { it.second })))
        })
    }
}
