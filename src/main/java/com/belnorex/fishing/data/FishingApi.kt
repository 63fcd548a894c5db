package com.belnorex.fishing.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * When the photo shows no clear water, the prompt fixes waterType to "无法识别" with every other field
 * empty. Otherwise it asks for eight species, the last always "小杂鱼".
 */
private const val DOUBAO_PROMPT = """你是一位专业的钓鱼顾问。用户拍摄了一张钓点水域的照片，请分析照片中的环境特征。

【重要规则】如果照片中没有清晰的水域环境，无法判断水域信息，请严格按照以下格式返回（waterType固定为「无法识别」，其余字段全部留空）：

{"waterType":"无法识别","waterClarity":"","fishSpecies":[],"recommendedMethods":[],"recommendedGear":"","recommendedBait":""}

如果照片中有清晰的水域，请分析后严格按以下 JSON 格式返回分析结果，只返回纯 JSON，不要包含 markdown 代码块：

{"waterType":"水域类型描述","waterClarity":"水质清澈度描述","fishSpecies":[{"name":"鱼种名","percentage":0,"biteRate":0,"active":true}],"recommendedMethods":["钓法1","钓法2"],"recommendedGear":"渔具推荐","recommendedBait":"饵料推荐"}

关于鱼种分布 fishSpecies，请规划出总共8种鱼，最后一种固定为"小杂鱼"（包含餐条、白条、麦穗等小型杂鱼），前7种根据水域特征推断该水域可能有的鱼种。每种给出占比percentage和开口率biteRate。

【切记】如果无法识别水域，waterType必须为「无法识别」，不要编造数据！"""

private const val FISH_CATCH_PROMPT = """你是一位专业的渔获识别助手。用户拍摄了渔获照片（最多3张），请识别照片中的鱼种、数量和估算总重量。

请严格按以下 JSON 格式返回，只返回纯 JSON，不要包含 markdown 代码块：

{"catches":[{"fishName":"鱼种名","count":数量,"weight":总重量kg}]}

注意事项：
1. 同一种鱼合并计算数量和总重量
2. weight 是这种鱼的总重量（kg），保留一位小数
3. 如果照片中没有鱼获，返回 {"catches":[]}"""

private const val SERVER_BASE = "https://api.angler.example"

suspend fun resolveCity(): String = withContext(Dispatchers.IO) {
    // 优先使用当前生效的城市
    val selected = LocationStore.effectiveCity.replace("市", "")
    if (selected.isNotEmpty()) return@withContext selected

    // 否则按坐标逆地理编码
    reverseGeocode(LocationStore.effectiveLat, LocationStore.effectiveLng)
}

suspend fun fetchWeatherData(preferredCity: String = ""): WeatherDataResult = withContext(Dispatchers.IO) {
    // The suffix "市" is stripped so "上海市" and "上海" become the same key, "上海".
    var city = LocationStore.effectiveCity.replace("市", "")
    if (city.isEmpty()) {
        // fallback: reverse geocode the coordinates
        val realCity = reverseGeocode(LocationStore.effectiveLat, LocationStore.effectiveLng)
        if (realCity.isNotEmpty()) city = realCity
    }
    // Reached only when both the effective city and reverse geocoding come back empty.
    if (city.isEmpty()) throw Exception("无法获取城市信息")

    val lat = LocationStore.effectiveLat
    val lng = LocationStore.effectiveLng
    val encoded = URLEncoder.encode(city, "UTF-8")
    val url = "$SERVER_BASE/api/weather?city=$encoded&lat=$lat&lng=$lng"
    val json = JSONObject(httpGet(url, timeoutMs = 10_000))

    // The server's "msg" is preferred as the message, with the "error" value as fallback.
    if (json.has("error")) throw Exception(json.optString("msg", json.optString("error")))

    // 解析 forecast，并在有潮汐时合并潮汐数据
    val result = parseForecastResult(json)
    // The tide endpoint is called only when the weather response reports hasTide, which saves a
    // request for inland cities.
    if (!json.optBoolean("hasTide", false)) return@withContext result

    // Any tide failure is swallowed, so a forecast is still returned, just without tide entries or
    // hourly tide.
    try {
        val (tideMap, tideHourly) = fetchTideData(city)
        if (tideMap.isNotEmpty()) mergeTideIntoForecast(result, tideMap)
        // Hourly tide is stored even when no daily tide table merged.
        result.tideHourly = tideHourly
    } catch (_: Exception) {
        // tolerate tide fetch failure, the forecast is returned without tide data
    }
    result
}

suspend fun reverseGeocode(lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
    try {
        // 若坐标为 0（未授权/未定位），请求时不带坐标
        val url = if (lat == 0.0 || lng == 0.0) {
            "$SERVER_BASE/api/reverse-geocode"
        } else {
            "$SERVER_BASE/api/reverse-geocode?lat=$lat&lng=$lng"
        }
        // Any server error, network failure or JSON parse failure yields "", which callers treat
        // as "no city".
        val json = JSONObject(httpGet(url, timeoutMs = 10_000))
        if (json.has("error")) return@withContext ""
        val city = json.optString("city", "")
        // Side effect: a successful lookup also overwrites LocationStore.selectedCity with the
        // city name minus "市", so later effectiveCity reads may return it.
        if (city.isNotEmpty()) LocationStore.selectedCity = city.replace("市", "")
        city.replace("市", "")
    } catch (_: Exception) { "" }
}

// 返回 Pair(tideMap, tideHourly)
private suspend fun fetchTideData(city: String): Pair<Map<String, List<TideEntry>>, List<TideHourly>> = withContext(Dispatchers.IO) {
    val encoded = URLEncoder.encode(city, "UTF-8")
    val url = "$SERVER_BASE/api/tide?city=$encoded&lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}"
    val json = JSONObject(httpGet(url, timeoutMs = 10_000))
    if (!json.optBoolean("hasTide", false)) return@withContext Pair(emptyMap(), emptyList())

    val tides = json.optJSONArray("tides") ?: return@withContext Pair(emptyMap(), emptyList())
    val map = mutableMapOf<String, List<TideEntry>>()
    for (i in 0 until tides.length()) {
        val dayObj = tides.getJSONObject(i)
        val date = dayObj.optString("date", "")
        val tideTable = dayObj.optJSONArray("tideTable") ?: continue
        val entries = mutableListOf<TideEntry>()
        for (j in 0 until tideTable.length()) {
            val entry = tideTable.getJSONObject(j)
            entries.add(TideEntry(
                tideTime = entry.optString("tideTime", ""),
                tideHeight = entry.optDouble("tideHeight_mt", 0.0),
                tideType = entry.optString("tide_type", ""),
            ))
        }
        // Days with an empty tide table get no key, so they merge as an empty list.
        if (entries.isNotEmpty()) map[date] = entries
    }
    // 解析逐时潮汐
    val hourlyArr = json.optJSONArray("tideHourly") ?: JSONArray()
    val hourly = mutableListOf<TideHourly>()
    for (i in 0 until hourlyArr.length()) {
        val t = hourlyArr.getJSONObject(i)
        hourly.add(TideHourly(
            date = t.optString("date", ""),
            hour = t.optString("hour", ""),
            height = t.optDouble("height", 0.0),
            current = t.optDouble("current", 0.0),
        ))
    }
    Pair(map, hourly)
}

// mergeTideIntoForecast(result, tideMap): 把潮汐数据按 date 合并到对应 ForecastDay
private fun mergeTideIntoForecast(result: WeatherDataResult, tideData: Map<String, List<TideEntry>>) {
    val merged = result.forecast.map { day ->
        val tide = tideData[day.date] ?: emptyList()
        // Every day is replaced, and days without a matching date get an empty list, clearing any
        // earlier tide entries.
        day.copy(tideEntries = tide)
    }
    result.forecast = merged
}
