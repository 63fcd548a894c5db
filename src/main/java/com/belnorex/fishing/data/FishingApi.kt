/*
 * Wraps the app server's HTTP API for weather, tides, fishing advice, map spots, photo analysis,
 * accounts, feedback, community posts, chat and region lists, and turns each JSON reply into the
 * app's data classes. Every public suspend call switches to Dispatchers.IO and builds a URL from
 * SERVER_BASE plus query parameters, often the effective coordinates and city read from
 * LocationStore. It sends the request through httpGet, httpGetWithToken, httpPostJson, httpPutJson
 * or postToServer, then hands the body to a private parse function. Most read-only lookups catch
 * every exception and return an empty list, null or zero, while calls that change server state
 * throw an Exception carrying the server's "error" text. Weather loading chains several steps:
 * city resolution (which may store a city back into LocationStore), then the forecast, then an
 * optional tide request merged into the same result object.
 */
package com.belnorex.fishing.data

import android.graphics.Bitmap
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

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

/** The app's server; the system property belnorex.server points it elsewhere (tests, the start command). */
internal val SERVER_BASE: String get() = System.getProperty("belnorex.server") ?: "https://api.angler.example"

/**
 * Returns the effective city without its "市" suffix. When that is empty it returns whatever
 * reverseGeocode yields, which can itself be empty and, on success, also updates
 * LocationStore.selectedCity.
 */
suspend fun resolveCity(): String = withContext(Dispatchers.IO) {
    // 优先使用当前生效的城市
    val selected = LocationStore.effectiveCity.replace("市", "")
    if (selected.isNotEmpty()) return@withContext selected

    // 否则按坐标逆地理编码
    reverseGeocode(LocationStore.effectiveLat, LocationStore.effectiveLng)
}

/**
 * Loads the forecast for one city and adds tide tables when the reply sets hasTide. It throws when
 * no city can be found, when the HTTP request fails, or when the reply carries an error field.
 * Tide failures never reach the caller.
 */
suspend fun fetchWeatherData(preferredCity: String = ""): WeatherDataResult = withContext(Dispatchers.IO) {
    // The suffix "市" is stripped so "上海市" and "上海" become the same key, "上海". A given city
    // comes first, then the effective one.
    var city = preferredCity.ifEmpty { LocationStore.effectiveCity }.replace("市", "")
    if (city.isEmpty()) {
        // fallback: reverse geocode the coordinates
        val realCity = reverseGeocode(LocationStore.effectiveLat, LocationStore.effectiveLng)
        if (realCity.isNotEmpty()) city = realCity
    }
    // Reached only when both the given or effective city and reverse geocoding come back empty.
    if (city.isEmpty()) throw Exception("无法获取城市信息")

    val lat = LocationStore.effectiveLat
    val lng = LocationStore.effectiveLng
    // The city is percent-encoded as UTF-8, but lat and lng go in through Double.toString, so 0.0
    // is sent as-is when no location is known.
    val encoded = URLEncoder.encode(city, "UTF-8")
    val url = "$SERVER_BASE/api/weather?city=$encoded&lat=$lat&lng=$lng"
    // The 10 s limit applies to both connect and read. A non-200 status makes httpGet throw, and
    // that exception propagates out of this call.
    val json = JSONObject(httpGet(url, timeoutMs = 10_000))

    // The message prefers msg and falls back to the error text. For example,
    // {"error":"x","msg":"y"} throws "y", and {"error":"x"} throws "x".
    if (json.has("error")) throw Exception(json.optString("msg", json.optString("error")))

    // 解析 forecast，并在有潮汐时合并潮汐数据
    val result = parseForecastResult(json)
    // Without hasTide no tide request is sent, so forecast days keep the tideEntries that
    // parseForecastResult gave them and tideHourly is left untouched.
    if (!json.optBoolean("hasTide", false)) return@withContext result

    try {
        // The tide request repeats the city and the current coordinates. Its own hasTide check can
        // still return two empty collections, and then only tideHourly is assigned, to an empty
        // list.
        val (tideMap, tideHourly) = fetchTideData(city)
        if (tideMap.isNotEmpty()) mergeTideIntoForecast(result, tideMap)
        // result is mutated in place, both by mergeTideIntoForecast and by this assignment, so the
        // same object returned below carries the tides. tideHourly is set even when the list is
        // empty.
        result.tideHourly = tideHourly
    } catch (_: Exception) {
        // tolerate tide fetch failure, the forecast is returned without tide data
    }
    result
}

/**
 * Returns the city name with "市" removed. It returns an empty string when the reply has an error
 * field, when the city is missing, or when any exception occurs, including timeouts and malformed
 * JSON.
 */
suspend fun reverseGeocode(lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
    try {
        // 若坐标为 0（未授权/未定位），请求时不带坐标
        val url = if (lat == 0.0 || lng == 0.0) {
            "$SERVER_BASE/api/reverse-geocode"
        } else {
            "$SERVER_BASE/api/reverse-geocode?lat=$lat&lng=$lng"
        }
        val json = JSONObject(httpGet(url, timeoutMs = 10_000))
        if (json.has("error")) return@withContext ""
        val city = json.optString("city", "")
        // Side effect: a found city is written to LocationStore.selectedCity, so later reads of
        // the location store can see it even when the caller only wanted the name.
        if (city.isNotEmpty()) LocationStore.selectedCity = city.replace("市", "")
        city.replace("市", "")
    } catch (_: Exception) { "" }
}

// 返回 Pair(tideMap, tideHourly)
private suspend fun fetchTideData(city: String): Pair<Map<String, List<TideEntry>>, List<TideHourly>> = withContext(Dispatchers.IO) {
    // Builds a date-keyed map of tide tables plus an hourly list. Any HTTP or parse failure
    // throws, and fetchWeatherData swallows that exception.
    val encoded = URLEncoder.encode(city, "UTF-8")
    val url = "$SERVER_BASE/api/tide?city=$encoded&lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}"
    val json = JSONObject(httpGet(url, timeoutMs = 10_000))
    // A reply without hasTide, or without a tides array, yields two empty collections rather than
    // an error.
    if (!json.optBoolean("hasTide", false)) return@withContext Pair(emptyMap(), emptyList())

    val tides = json.optJSONArray("tides") ?: return@withContext Pair(emptyMap(), emptyList())
    val map = mutableMapOf<String, List<TideEntry>>()
    for (i in 0 until tides.length()) {
        val dayObj = tides.getJSONObject(i)
        val date = dayObj.optString("date", "")
        // Days without a tideTable are skipped, and days whose table is empty are left out below,
        // so a missing key means no tide data for that date. A repeated date overwrites the
        // earlier day.
        val tideTable = dayObj.optJSONArray("tideTable") ?: continue
        val entries = mutableListOf<TideEntry>()
        for (j in 0 until tideTable.length()) {
            val entry = tideTable.getJSONObject(j)
            entries.add(TideEntry(
                time = entry.optString("tideTime", ""),
                height = entry.optDouble("tideHeight_mt", 0.0),
                type = entry.optString("tide_type", ""),
            ))
        }
        // Tide heights default to 0.0 and times and types to "", so an entry with missing fields
        // still counts toward a non-empty day.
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
    // Each forecast day gets its tide list by exact match of the date string, e.g. the fxDate
    // text. A day without a match gets an empty list, which replaces any entries it had. Days are
    // copied, so result.forecast is replaced wholesale.
    val merged = result.forecast.map { day ->
        val tide = tideData[day.date] ?: emptyList()
        day.copy(tideEntries = tide)
    }
    result.forecast = merged
}

/**
 * Fetches local fish species and fishing methods for a city and the current coordinates. It throws
 * on HTTP failure, invalid JSON or an error field; absent arrays give empty lists.
 */
suspend fun fetchFishMethods(city: String): LocalFishMethods = withContext(Dispatchers.IO) {
    // Only the city is URL-encoded. The coordinates are taken straight from LocationStore at call
    // time.
    val url = "$SERVER_BASE/api/ai-master/fish-methods?city=${URLEncoder.encode(city, "UTF-8")}&lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}"
    val json = httpGet(url, 10000)
    val obj = JSONObject(json)
    if (obj.has("error")) throw Exception(obj.optString("error"))

    val localArr = obj.optJSONArray("localFish") ?: JSONArray()
    val localFish = (0 until localArr.length()).map { i ->
        val o = localArr.getJSONObject(i)
        FishOption(o.optString("name"), o.optString("description"))
    }

    val methodArr = obj.optJSONArray("fishingMethods") ?: JSONArray()
    val fishingMethods = (0 until methodArr.length()).map { i ->
        val o = methodArr.getJSONObject(i)
        val sf = o.optJSONArray("suitableFish")
        // A method without suitableFish gets an empty list, and every present element is read with
        // getString.
        val suitableFish = if (sf != null) (0 until sf.length()).map { sf.getString(it) } else emptyList()
        MethodOption(o.optString("name"), o.optString("description"), suitableFish)
    }

    LocalFishMethods(localFish, fishingMethods)
}

/**
 * Gets the day's fishing advice for a city and method. Failures throw, and the caller sees the
 * server's msg or error text when the reply carries one.
 */
suspend fun fetchFishingAdvice(city: String, method: String = AdviceMethodPrefs.TAIWAN): WeatherAnalysis = withContext(Dispatchers.IO) {
    // 无城市时：逆地理编码
    val resolvedCity = city.ifEmpty { LocationStore.effectiveCity }.replace("市", "")
    // Lookup order is the given city, then the effective city (both without "市"), then reverse
    // geocoding. The inner ifEmpty falls back to resolvedCity, which is already empty there, so an
    // empty geocode still reaches the exception below.
    val cityName = resolvedCity.ifEmpty { reverseGeocode(LocationStore.effectiveLat, LocationStore.effectiveLng).ifEmpty { resolvedCity } }
    if (cityName.isEmpty()) throw Exception("城市信息为空")
    val url = "$SERVER_BASE/api/fishing-advice?city=${URLEncoder.encode(cityName, "UTF-8")}&lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}&method=${URLEncoder.encode(method, "UTF-8")}"
    // Uses a 60 s timeout, six times the 10 s used for the weather and geocode lookups.
    val json = httpGet(url, timeoutMs = 60000)
    val obj = JSONObject(json)
    // The reply is parsed once here only to check for errors; parseWeatherAnalysis parses the same
    // text again.
    if (obj.has("error")) throw Exception(obj.optString("msg", obj.optString("error")))
    parseWeatherAnalysis(json)
}

suspend fun fetchMasterAdvice(city: String, fish: String, method: String): MasterAdvice = withContext(Dispatchers.IO) {
    // Every parameter, the coordinates included, is passed through URLEncoder. A city containing a
    // space has it turned into "+", while a value such as 31.2 passes through unchanged.
    val params = listOf(
        "city" to city,
        "fish" to fish,
        "method" to method,
        "lat" to LocationStore.effectiveLat.toString(),
        "lng" to LocationStore.effectiveLng.toString()
    ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
    val json = httpGet("$SERVER_BASE/api/ai-master/advice?$params", timeoutMs = 60000)
    val obj = JSONObject(json)
    // Only the error field is used for the message here, not msg as in fetchFishingAdvice.
    if (obj.has("error")) throw Exception(obj.optString("error"))
    parseAdvice(json)
}

// === 鱼点图标 API ===

/**
 * 拉取鱼点图标（水域评分多边形）。
 */
suspend fun fetchWaterSpots(
    lat: Double,
    lng: Double,
    radiusKm: Double = 50.0,
    spots: Boolean = false
): List<WaterSpotFeature> = withContext(Dispatchers.IO) {
    // Any exception, including non-200 replies and JSON parse errors, returns an empty list, so
    // callers cannot tell a failure apart from an area with no spots.
    try {
        val url = "$SERVER_BASE/api/water-spots?lat=${lat}&lng=${lng}&radius=${radiusKm}&spots=${spots}"
        val json = httpGet(url, timeoutMs = 15000)
        val obj = JSONObject(json)
        if (obj.has("error")) return@withContext emptyList()
        // A reply with no features array also gives an empty list.
        val features = obj.optJSONArray("features") ?: return@withContext emptyList()
        val result = mutableListOf<WaterSpotFeature>()
        for (i in 0 until features.length()) {
            val feature = features.getJSONObject(i)
            // Features that lack a geometry or a properties object are skipped silently. An
            // unrecognised geometry type still keeps the feature, but with an empty coordinate
            // list.
            val geometry = feature.optJSONObject("geometry") ?: continue
            val props = feature.optJSONObject("properties") ?: continue
            val coordType = geometry.optString("type", "")
            val coordinates = parseGeoCoords(geometry, coordType)
            // Scores default to 0, flags to false and text to "". The color falls back to a fixed
            // grey hex string when the server sends none.
            result.add(WaterSpotFeature(
                name = props.optString("name", ""),
                level = props.optString("level", ""),
                color = props.optString("color", "#D1D5DB"),
                totalScore = props.optDouble("total_score", 0.0),
                waterScore = props.optInt("water_score", 0),
                ndviScore = props.optInt("ndvi_score", 0),
                roadScore = props.optInt("road_score", 0),
                remoteScore = props.optInt("remote_score", 0),
                bonusTags = parseStringArray(props.optJSONArray("bonus_tags")),
                `protected` = props.optBoolean("protected", false),
                noFishing = props.optBoolean("no_fishing", false),
                mayBeProhibited = props.optBoolean("may_be_prohibited", false),
                speciesTags = parseStringArray(props.optJSONArray("species_tags")),
                structureSpots = parseStructureSpots(props.optJSONArray("structure_spots")),
                widthEst = props.optDouble("width_est", 0.0),
                type = props.optString("type", ""),
                geomType = coordType,
                coords = coordinates
            ))
        }
        result
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * 按编号查询单个钓点；未找到或出错时返回 null。
 */
suspend fun fetchSpotByNo(no: String): SpotMarkerResponse? = withContext(Dispatchers.IO) {
    try {
        val url = "$SERVER_BASE/api/spot-by-no?no=${URLEncoder.encode(no, "UTF-8")}"
        val json = httpGet(url, timeoutMs = 10000)
        val obj = JSONObject(json)
        // found must be explicitly true; a reply without it counts as not found, and so does one
        // without a spot object.
        if (!obj.optBoolean("found", false)) return@withContext null
        val spot = obj.optJSONObject("spot") ?: return@withContext null
        // Only these six fields are filled here; the marker's other fields keep their declared
        // defaults.
        SpotMarkerResponse(
            type = spot.optString("type", ""),
            lat = spot.optDouble("lat", 0.0),
            lng = spot.optDouble("lng", 0.0),
            name = spot.optString("name", ""),
            province = spot.optString("province", ""),
            no = spot.optString("no", "")
        )
    } catch (e: Exception) { null }
}

/**
 * Loads spot markers within radiusKm of a point. Any failure returns an empty list.
 */
suspend fun fetchSpotMarkers(lat: Double, lng: Double, radiusKm: Double = 50.0): List<SpotMarkerResponse> {
    return withContext(Dispatchers.IO) {
        try {
            val json = httpGet("$SERVER_BASE/api/spot-markers?lat=$lat&lng=$lng&radius=$radiusKm", 15_000)
            val obj = JSONObject(json)
            // An error field is ignored when spots is also present, so a reply carrying both still
            // yields markers.
            if (obj.has("error") && !obj.has("spots")) return@withContext emptyList()
            val spots = obj.optJSONArray("spots") ?: return@withContext emptyList()
            (0 until spots.length()).map { i ->
                val s = spots.getJSONObject(i)
                SpotMarkerResponse(
                    type = s.optString("type", ""),
                    lat = s.optDouble("lat", 0.0),
                    lng = s.optDouble("lng", 0.0),
                    side = s.optString("side", ""),
                    castDist = s.optDouble("cast_dist", 0.0),
                    castDir = s.optDouble("cast_dir", 0.0),
                    // "fish" may come as a JSON array or as a comma-separated string
                    fish = parseStringArray(s.optJSONArray("fish")).let {
                        // When the array form gives nothing, a non-blank string is split on
                        // commas, trimmed, and stripped of empty pieces. For example, "a, b,,c"
                        // becomes [a, b, c], and a blank or missing value gives an empty list.
                        if (it.isEmpty()) s.optString("fish", "").takeIf { f -> f.isNotBlank() }?.split(",")?.map { f -> f.trim() }?.filter { f -> f.isNotEmpty() } ?: emptyList()
                        else it
                    },
                    waterName = s.optString("water_name", ""),
                    mayBeProhibited = s.optBoolean("may_be_prohibited", false),
                    no = s.optString("no", ""),
                    direction = s.optString("direction", ""),
                    method = s.optString("method", ""),
                )
            }
        } catch (e: Exception) { emptyList() }
    }
}

/**
 * Normalises GeoJSON coordinates into a list of rings, each ring a list of [lng, lat] pairs, so
 * callers handle one shape. A Polygon keeps only its first (outer) ring, a MultiPolygon keeps the
 * outer ring of each polygon, and a LineString becomes a single ring. Any other type, or missing
 * coordinates, gives an empty list.
 */
private fun parseGeoCoords(geom: JSONObject, type: String): List<List<List<Double>>> {
    val coords = geom.optJSONArray("coordinates") ?: return emptyList()
    return when (type) {
        "Polygon" -> {
            // coordinates = [[ [lng,lat], ... ]]  → 需要 [[[lng,lat], ...]]
            val ring = coords.optJSONArray(0) ?: return emptyList()
            val points = (0 until ring.length()).map { j ->
                val pt = ring.getJSONArray(j)
                // Only the first two numbers of each point are kept, in GeoJSON's
                // longitude-then-latitude order, so a third value such as altitude is dropped. A
                // point with fewer than two numbers throws, and fetchWaterSpots turns that into an
                // empty result.
                listOf(pt.getDouble(0), pt.getDouble(1))
            }
            listOf(points)
        }
        "MultiPolygon" -> {
            // coordinates = [ [[ [lng,lat], ... ]], ... ]
            val rings = mutableListOf<List<List<Double>>>()
            for (i in 0 until coords.length()) {
                val poly = coords.getJSONArray(i)
                // A polygon with no rings is skipped instead of adding an empty ring, so the
                // result can have fewer rings than polygons.
                val ring = poly.optJSONArray(0) ?: continue
                val points = (0 until ring.length()).map { j ->
                    val pt = ring.getJSONArray(j)
                    listOf(pt.getDouble(0), pt.getDouble(1))
                }
                rings.add(points)
            }
            rings
        }
        "LineString" -> {
            // coordinates = [ [lng,lat], ... ]  → 需要 [[[lng,lat], ...]] 统一结构
            val points = (0 until coords.length()).map { j ->
                val pt = coords.getJSONArray(j)
                listOf(pt.getDouble(0), pt.getDouble(1))
            }
            listOf(points) // 单线段也作为一个 ring
        }
        else -> emptyList()
    }
}

/**
 * Each element is parsed on its own. A malformed entry becomes null and is dropped by mapNotNull,
 * so one bad structure spot does not empty the whole list; a null array gives an empty list.
 */
private fun parseStructureSpots(arr: JSONArray?): List<StructureSpot> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        try {
            val s = arr.getJSONObject(i)
            StructureSpot(
                type = s.optString("type", ""),
                lat = s.optDouble("lat", 0.0),
                lng = s.optDouble("lng", 0.0),
                confidence = s.optDouble("confidence", 0.0),
                source = s.optString("source", ""),
                fish = parseStringArray(s.optJSONArray("fish")),
                side = s.optString("side", ""),
                castDist = s.optDouble("cast_dist", 0.0),
                castDir = s.optDouble("cast_dir", 0.0)
            )
        } catch (e: Exception) { null }
    }
}

/**
 * Missing sections are replaced by empty objects, so every field falls back to 0 from optInt or ""
 * from optString instead of throwing. Only a non-object entry inside methods throws.
 */
private fun parseWeatherAnalysis(json: String): WeatherAnalysis {
    val obj = JSONObject(json)
    val suitability = obj.optJSONObject("suitability") ?: JSONObject()
    val bestPeriods = obj.optJSONObject("bestPeriods") ?: JSONObject()
    val todayFish = obj.optJSONObject("todayBestFish") ?: JSONObject()
    val currentFish = obj.optJSONObject("currentBestFish") ?: JSONObject()
    val secondFish = obj.optJSONObject("secondBestFish") ?: JSONObject()
    val methodsArray = obj.optJSONArray("methods") ?: JSONArray()

    val methods = mutableListOf<MethodInfoData>()
    for (i in 0 until methodsArray.length()) {
        val m = methodsArray.getJSONObject(i)
        methods.add(MethodInfoData(
            name = m.optString("name", ""),
            description = m.optString("description", ""),
            score = m.optDouble("score", 0.0),
            depth = m.optString("depth", "")
        ))
    }

    // optInt also accepts numeric strings, so "score":"72" yields 72, while a value that cannot be
    // read as a number yields 0.
    return WeatherAnalysis(
        suitability = SuitabilityData(suitability.optInt("score"), suitability.optString("description")),
        bestPeriods = BestPeriodsData(bestPeriods.optString("morning"), bestPeriods.optString("evening")),
        todayBestFish = FishInfoData(todayFish.optString("name"), todayFish.optInt("rate"), todayFish.optString("guide"), todayFish.optString("tips")),
        currentBestFish = FishInfoData(currentFish.optString("name"), currentFish.optInt("rate"), currentFish.optString("guide"), currentFish.optString("tips")),
        secondBestFish = FishInfoData(secondFish.optString("name"), secondFish.optInt("rate"), secondFish.optString("guide"), secondFish.optString("tips")),
        methods = methods,
        hookTips = obj.optString("hookTips", "")
    )
}

/**
 * Each nested section is looked up once per field. A missing section makes each of its text fields
 * "" and isArtificial false, and missing baits give an empty list.
 */
private fun parseAdvice(json: String): MasterAdvice {
    val obj = JSONObject(json)
    return MasterAdvice(
        suitability = obj.optString("suitability", ""),
        difficulty = obj.optString("difficulty", ""),
        spotSelection = SpotSelection(
            priority = obj.optJSONObject("spotSelection")?.optString("priority") ?: "",
            alternative = obj.optJSONObject("spotSelection")?.optString("alternative") ?: "",
            depth = obj.optJSONObject("spotSelection")?.optString("depth") ?: ""
        ),
        rigAndTackle = RigAndTackle(
            rod = obj.optJSONObject("rigAndTackle")?.optString("rod") ?: "",
            mainLine = obj.optJSONObject("rigAndTackle")?.optString("mainLine") ?: "",
            leader = obj.optJSONObject("rigAndTackle")?.optString("leader") ?: "",
            hook = obj.optJSONObject("rigAndTackle")?.optString("hook") ?: "",
            float = obj.optJSONObject("rigAndTackle")?.optString("float") ?: ""
        ),
        baitSuggestion = BaitSuggestion(
            isArtificial = obj.optJSONObject("baitSuggestion")?.optBoolean("isArtificial") ?: false,
            description = obj.optJSONObject("baitSuggestion")?.optString("description") ?: "",
            baits = parseBaits(obj.optJSONObject("baitSuggestion")?.optJSONArray("baits"))
        ),
        technique = obj.optString("technique", ""),
        timeSuggestion = TimeSuggestion(
            bestTime = obj.optJSONObject("timeSuggestion")?.optString("bestTime") ?: "",
            secondBest = obj.optJSONObject("timeSuggestion")?.optString("secondBest") ?: ""
        ),
        precautions = obj.optString("precautions", "")
    )
}

/**
 * A null array gives an empty list. Bait names default to "" and percentages to 0, and a
 * non-object element throws.
 */
private fun parseBaits(arr: JSONArray?): List<BaitItem> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).map { i ->
        val item = arr.getJSONObject(i)
        BaitItem(
            name = item.optString("name", ""),
            percentage = item.optInt("percentage", 0)
        )
    }
}

/**
 * A reply without catches gives an empty list, matching the empty-catch answer. Invalid JSON
 * throws out to analyzeFishCatchWithDoubao's caller.
 */
private fun parseFishCatchResult(json: String): List<FishCatchItem> {
    val obj = JSONObject(json)
    val catches = obj.optJSONArray("catches") ?: return emptyList()
    return (0 until catches.length()).map { i ->
        val item = catches.getJSONObject(i)
        FishCatchItem(
            fishName = item.optString("fishName", ""),
            count = item.optInt("count", 0),
            weight = item.optDouble("weight", 0.0)
        )
    }
}

/**
 * Species default to active = true, unlike most flags in these parsers, which default to false.
 * Missing arrays give empty lists and missing text gives "".
 */
private fun parsePhotoAnalysis(json: String): PhotoAnalysis {
    val obj = JSONObject(json)
    val speciesArray = obj.optJSONArray("fishSpecies") ?: JSONArray()
    val species = mutableListOf<PhotoFishSpecies>()
    for (i in 0 until speciesArray.length()) {
        val s = speciesArray.getJSONObject(i)
        species.add(PhotoFishSpecies(
            name = s.optString("name", ""),
            percentage = s.optInt("percentage", 0),
            biteRate = s.optInt("biteRate", 0),
            active = s.optBoolean("active", true)
        ))
    }
    val methodsArray = obj.optJSONArray("recommendedMethods") ?: JSONArray()
    val methods = mutableListOf<String>()
    for (i in 0 until methodsArray.length()) {
        methods.add(methodsArray.getString(i))
    }
    return PhotoAnalysis(
        waterType = obj.optString("waterType", ""),
        waterClarity = obj.optString("waterClarity", ""),
        fishSpecies = species,
        recommendedMethods = methods,
        recommendedGear = obj.optString("recommendedGear", ""),
        recommendedBait = obj.optString("recommendedBait", "")
    )
}

/** 服务端统一POST，通过 data= 提交 */
private fun postToServer(path: String, jsonBody: JSONObject): String {
    // Sends the JSON as one form field: the body is data= followed by the URL-encoded JSON text.
    // For example, {"a":1} becomes data=%7B%22a%22%3A1%7D.
    val conn = URL("$SERVER_BASE$path").openConnection() as HttpURLConnection
    // Reads may take up to 120 s, while connecting is capped at 10 s.
    conn.apply { requestMethod = "POST"; setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); doOutput = true; connectTimeout = 10000; readTimeout = 120000 }
    try {
        val body = "data=" + URLEncoder.encode(jsonBody.toString(), "UTF-8")
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        // Any status other than exactly 200 throws with the status and the error-stream text. That
        // text is empty when no error stream is available.
        if (code != 200) {
            val blob = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误($code): $blob")
        }
        val raw = conn.inputStream.bufferedReader().readText()
        // 返回体不是JSON时忽略，带 error 字段时抛出
        try { val j = JSONObject(raw); if (j.has("error")) throw Exception(j.optString("error", j.optString("msg", "未知错误"))) } catch (_: JSONException) {}
        // The raw text is returned even when it is not JSON, and the callers' parsers then throw
        // on it.
        return raw
    } finally {
        // The connection is released on every path, including the exceptions thrown above.
        conn.disconnect()
    }
}

/** 拍照/相册分析（走服务端） */
suspend fun analyzePhotoWithDoubao(bitmap: Bitmap, weatherContext: String = ""): PhotoAnalysis = withContext(Dispatchers.IO) {
    // The bitmap is JPEG-encoded at quality 80 and sent as single-line Base64 (NO_WRAP) under
    // imageBase64, with mode set to photo. weatherContext is added only when it has non-blank
    // text, such as the string built by buildPhotoWeatherContext.
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
    val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

    val body = JSONObject().apply {
        put("mode", "photo")
        put("imageBase64", b64)
        if (weatherContext.isNotBlank()) put("weatherContext", weatherContext)
    }
    // Posts to the same /api/weather path that forecasts read with GET, but as a form POST whose
    // body carries the mode field. The reply is parsed as a PhotoAnalysis.
    parsePhotoAnalysis(postToServer("/api/weather", body))
}

/** 钓获分析（走服务端） */
suspend fun analyzeFishCatchWithDoubao(bitmaps: List<Bitmap>): List<FishCatchItem> = withContext(Dispatchers.IO) {
    // With no bitmaps nothing is sent and an empty list comes back.
    if (bitmaps.isEmpty()) return@withContext emptyList()
    // Several photos become one image, so the request always carries a one-element images array.
    val combined = combineFishCatchBitmaps(bitmaps)
    val baos = ByteArrayOutputStream()
    combined.compress(Bitmap.CompressFormat.JPEG, 75, baos)
    // Compression finishes before recycling. The combined bitmap is recycled only when it is a new
    // object, never when it is the caller's single input returned unchanged.
    if (combined !== bitmaps.first()) combined.recycle()
    val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

    val body = JSONObject().apply {
        put("mode", "fishCatch")
        put("images", JSONArray(listOf(b64)))
    }
    parseFishCatchResult(postToServer("/api/weather", body))
}

/** 把多张图缩放到同一高度后横向拼接 */
private fun combineFishCatchBitmaps(bitmaps: List<Bitmap>): Bitmap {
    // A single bitmap is returned as is, with no scaling and no copy.
    if (bitmaps.size == 1) return bitmaps[0]
    // Each image is scaled to 800 px high with its aspect ratio kept. A 1200x1600 photo gets s =
    // 0.5 and becomes 600x800; widths are truncated by toInt.
    val targetHeight = 800
    val scaled = bitmaps.map { b ->
        val s = targetHeight.toFloat() / b.height
        if (s == 1f) b else Bitmap.createScaledBitmap(b, (b.width * s).toInt(), targetHeight, true)
    }
    // The canvas width is the sum of the scaled widths: a 600x800 image next to a 1000x1000 one
    // scaled by 0.8 gives 600 + 800 = 1400. The white fill shows only through transparent pixels.
    val totalWidth = scaled.sumOf { it.width }
    val result = Bitmap.createBitmap(totalWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(result)
    canvas.drawColor(android.graphics.Color.WHITE)
    var x = 0
    // Bitmaps are drawn left to right in list order, with x advancing by each drawn width, so no
    // gaps or overlaps occur.
    for (b in scaled) { canvas.drawBitmap(b, x.toFloat(), 0f, null); x += b.width; if (b !== bitmaps.first()) b.recycle() }
    return result
}

/**
 * Turns the weather reply into today's conditions, an hourly list and a day list. Missing sections
 * become empty objects or arrays, and numbers sent as text fall back to 0 when they do not parse.
 */
private fun parseForecastResult(root: JSONObject): WeatherDataResult {
    val now = root.optJSONObject("now") ?: JSONObject()
    // Only the part after "T" is kept, so "…T05:42" gives "05:42". A value without "T" is kept
    // whole, and a missing one stays "--:--".
    val sunrise = root.optString("sunrise", "--:--").substringAfter("T")
    val sunset = root.optString("sunset", "--:--").substringAfter("T")
    // The hour falls back to 5 for sunrise and 18 for sunset when there is no number before the
    // first colon, as with "--:--".
    val sunriseHour = sunrise.split(":").firstOrNull()?.toIntOrNull() ?: 5
    val sunsetHour = sunset.split(":").firstOrNull()?.toIntOrNull() ?: 18

    val todayWeather = Weather(
        city = root.optString("city", ""), district = root.optString("district", ""),
        address = root.optString("address", ""),
        temp = now.optString("temp", "0").toIntOrNull() ?: 0,
        condition = now.optString("text", ""),
        sunrise = sunrise, sunset = sunset,
        humidity = now.optString("humidity", "0").toIntOrNull() ?: 0,
        pressure = now.optString("pressure", "0").toIntOrNull() ?: 0,
        windLevel = now.optString("windScale", "0").toIntOrNull() ?: 0,
        windDir = now.optString("windDir", ""), updatedAt = "数据已更新",
    )

    val hourlyArr = root.optJSONArray("hourly") ?: JSONArray()
    val hourlyList = (0 until hourlyArr.length()).map { i ->
        val h = hourlyArr.getJSONObject(i)
        // Characters 11 to 15 of fxTime are taken as HH:MM from an ISO-style timestamp. Shorter
        // values fall back to the list index, so the fourth entry (i = 3) becomes "03:00".
        val time = h.optString("fxTime", "").let { if (it.length >= 16) it.substring(11, 16) else "%02d:00".format(i) }
        val temp = h.optString("temp", "0").toIntOrNull() ?: 0
        // The daylight test is inclusive at both ends. With sunrise 05:42 and sunset 18:30 the
        // range is 5..18, so "18:00" counts as light and "19:00" does not.
        val isLight = (time.split(":").firstOrNull()?.toIntOrNull() ?: 0) in sunriseHour..sunsetHour
        HourTemp(time, temp, isLight, h.optString("text", ""))
    }

    val dailyArr = root.optJSONArray("daily") ?: JSONArray()
    // At most four daily entries are read, and only the first is flagged isToday.
    val forecastList = (0 until dailyArr.length().coerceAtMost(4)).map { i ->
        val d = dailyArr.getJSONObject(i)
        val dateStr = d.optString("fxDate", "")
        // The day label is the last dash-separated part without leading zeros, so "…-07" gives
        // "7号" and "…-10" gives "10号". An empty fxDate gives "今天".
        val dayNum = dateStr.substringAfterLast("-").trimStart('0')
        ForecastDay(
            day = if (dayNum.isNotEmpty()) "${dayNum}号" else "今天", date = dateStr,
            high = d.optString("tempMax", "0").toIntOrNull() ?: 0,
            low = d.optString("tempMin", "0").toIntOrNull() ?: 0,
            desc = d.optString("textDay", ""),
            humidity = d.optString("humidity", "0").toIntOrNull() ?: 0,
            wind = d.optString("windDirDay", "") + " " + d.optString("windScaleDay", "") + "级",
            pressure = d.optString("pressure", "0").toIntOrNull() ?: 0,
            isToday = i == 0,
        )
    }.toMutableList()

    // 历史数据：按顺序插入到列表开头
    val historicalArr = root.optJSONArray("historical")
    // Each historical day is inserted at index i rather than 0, so these days stay in server order
    // ahead of the forecast: historical [A, B] and forecast [C, D] become [A, B, C, D]. Historical
    // days get an empty wind text and isToday false.
    if (historicalArr != null) {
        (0 until historicalArr.length()).forEach { i ->
            val h = historicalArr.getJSONObject(i) ?: return@forEach
            val dateStr = h.optString("fxDate", "")
            val dayNum = dateStr.substringAfterLast("-").trimStart('0')
            forecastList.add(i,
                ForecastDay(
                    day = if (dayNum.isNotEmpty()) "${dayNum}号" else "未知", date = dateStr,
                    high = h.optString("tempMax", "0").toIntOrNull() ?: 0,
                    low = h.optString("tempMin", "0").toIntOrNull() ?: 0,
                    desc = h.optString("textDay", ""),
                    humidity = h.optString("humidity", "0").toIntOrNull() ?: 0,
                    wind = "",
                    pressure = h.optString("pressure", "0").toIntOrNull() ?: 0,
                    isToday = false,
                )
            )
        }
    }

    // The returned forecast list is mutable, and fetchWeatherData later replaces it when it merges
    // tides.
    return WeatherDataResult(todayWeather, hourlyList, forecastList)
}

/**
 * Builds the multi-line text sent as weatherContext. It holds the device time as MM-dd HH:mm, the
 * effective city and district, today's conditions when WeatherCache has data, and the forecast
 * days whose label is one of three fixed labels.
 */
fun buildPhotoWeatherContext(): String {
    val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    val sb = StringBuilder()
    sb.appendLine("当前时间：${sdf.format(Date())}")
    sb.appendLine("当前位置：${LocationStore.effectiveCity}${LocationStore.effectiveDistrict}")
    WeatherCache.data?.weather?.let { nw ->
        sb.appendLine("今日天气：${nw.condition}，${nw.temp}?C，湿度${nw.humidity}%，气压${nw.pressure}hPa，${nw.windDir}${nw.windLevel}级")
    }
    // With no cached data the list is empty, and the history heading is left out entirely.
    val historical = WeatherCache.data?.forecast?.filter { it.day in listOf("大前天","前天","昨天") } ?: emptyList()
    if (historical.isNotEmpty()) {
        sb.appendLine("近三天历史天气：")
        historical.forEach { d ->
            sb.appendLine("  ${d.day}：${d.desc}，${d.low}~${d.high}?C，湿度${d.humidity}%，气压${d.pressure}hPa")
        }
    }
    return sb.toString()
}

/**
 * Plain GET with the same timeout for connect and read. It returns the body only for status 200,
 * otherwise throws with the status and error-stream text, and always disconnects.
 */
private fun httpGet(urlStr: String, timeoutMs: Int): String {
    val url = URL(urlStr)
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = timeoutMs
    conn.readTimeout = timeoutMs
    conn.requestMethod = "GET"
    return try {
        if (conn.responseCode == 200) {
            BufferedReader(InputStreamReader(conn.inputStream)).readText()
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误(${conn.responseCode}): $err")
        }
    } finally {
        conn.disconnect()
    }
}

/**
 * Same as httpGet but adds a Bearer Authorization header with the token exactly as given, even an
 * empty one.
 */
private fun httpGetWithToken(urlStr: String, timeoutMs: Int, token: String): String {
    val url = URL(urlStr)
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = timeoutMs
    conn.readTimeout = timeoutMs
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    return try {
        if (conn.responseCode == 200) {
            BufferedReader(InputStreamReader(conn.inputStream)).readText()
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误(${conn.responseCode}): $err")
        }
    } finally {
        conn.disconnect()
    }
}

/**
 * POSTs the JSON text with a 10 s connect and 15 s read limit. The Authorization header is added
 * only for a non-empty token, so register and login send none.
 */
private fun httpPostJson(path: String, body: JSONObject, token: String? = null): String {
    val url = URL(SERVER_BASE + path)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 10000
    conn.readTimeout = 15000
    conn.setRequestProperty("Content-Type", "application/json")
    if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
    conn.doOutput = true
    try {
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        if (code == 200) {
            val text = conn.inputStream.bufferedReader().readText()
            // A 200 response can still carry an "error" field; a token means success
            try {
                val obj = JSONObject(text)
                if (obj.has("error") && !obj.has("token")) {
                    throw Exception(obj.optString("error", "未知错误"))
                }
            } catch (e: Exception) {
                if (e.message != null) throw e
            }
            return text
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            // Prefer the server-provided error message when the body is JSON
            try {
                val errObj = JSONObject(err)
                if (errObj.has("error")) throw Exception(errObj.optString("error", "请求失败"))
            } catch (e: Exception) {
                if (e.message != null && e.message != "请求失败") throw e
                throw Exception("请求失败($code): $err")
            }
            throw Exception("服务端错误($code): $err")
        }
    } finally {
        conn.disconnect()
    }
}

/**
 * Like httpPostJson but with PUT, and it does not inspect a 200 body. Callers check the reply for
 * an error field themselves, as changePassword does.
 */
private fun httpPutJson(path: String, body: JSONObject, token: String? = null): String {
    val url = URL(SERVER_BASE + path)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "PUT"
    conn.connectTimeout = 10000
    conn.readTimeout = 15000
    conn.setRequestProperty("Content-Type", "application/json")
    if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
    conn.doOutput = true
    try {
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        if (code == 200) {
            return conn.inputStream.bufferedReader().readText()
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误($code): $err")
        }
    } finally {
        conn.disconnect()
    }
}

/**
 * A reply without a user object gives a profile with empty strings and createdAt 0, while the
 * token is still read from the top level.
 */
private fun parseAuthResult(json: String): AuthResult {
    val obj = JSONObject(json)
    val userJson = obj.optJSONObject("user") ?: JSONObject()
    return AuthResult(
        token = obj.optString("token", ""),
        user = UserProfile(
            id = userJson.optString("id", ""),
            phone = userJson.optString("phone", ""),
            nickname = userJson.optString("nickname", ""),
            avatar = userJson.optString("avatar", ""),
            createdAt = userJson.optLong("createdAt", 0L)
        )
    )
}

/**
 * Reads the profile from the top level of the reply, unlike parseAuthResult, which reads it under
 * "user".
 */
private fun parseProfile(json: String): UserProfile {
    val obj = JSONObject(json)
    return UserProfile(
        id = obj.optString("id", ""),
        phone = obj.optString("phone", ""),
        nickname = obj.optString("nickname", ""),
        avatar = obj.optString("avatar", ""),
        createdAt = obj.optLong("createdAt", 0L)
    )
}

/**
 * The nickname is sent only when it is not blank, and the call sends no token.
 */
suspend fun apiRegister(phone: String, password: String, nickname: String = ""): AuthResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
    body.put("phone", phone)
    body.put("password", password)
    if (nickname.isNotBlank()) body.put("nickname", nickname)
    parseAuthResult(httpPostJson("/api/auth/register", body))
}

suspend fun apiLogin(phone: String, password: String): AuthResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
    body.put("phone", phone)
    body.put("password", password)
    parseAuthResult(httpPostJson("/api/auth/login", body))
}

/**
 * 获取用户资料
 */
suspend fun apiGetProfile(token: String): UserProfile = withContext(Dispatchers.IO) {
    // Builds its request inline and reads both the body and the error stream explicitly as UTF-8.
    val url = URL("$SERVER_BASE/api/auth/profile")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10000; conn.readTimeout = 15000
    conn.setRequestProperty("Authorization", "Bearer $token")
    try {
        val code = conn.responseCode
        if (code != 200) {
            val err = conn.errorStream?.let { InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
            throw Exception("服务端错误($code): $err")
        }
        val json = InputStreamReader(conn.inputStream, Charsets.UTF_8).readText()
        parseProfile(json)
    } finally { conn.disconnect() }
}

/**
 * Null arguments are left out of the body, so only the fields given are sent. With both null the
 * body is {}.
 */
suspend fun apiUpdateProfile(token: String, nickname: String? = null, avatar: String? = null): UserProfile = withContext(Dispatchers.IO) {
    val body = JSONObject()
    nickname?.let { body.put("nickname", it) }
    avatar?.let { body.put("avatar", it) }
    val json = httpPutJson("/api/auth/profile", body, token)
    parseProfile(json)
}

/**
 * httpPutJson returns any 200 body unchecked, so an error field is turned into an exception here,
 * with "修改失败" when its text is missing.
 */
suspend fun changePassword(token: String, oldPassword: String, newPassword: String):Unit = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("oldPassword", oldPassword); put("newPassword", newPassword) }
    val json = httpPutJson("/api/auth/password", body, token)
    val root = JSONObject(json)
    if (root.has("error")) throw Exception(root.optString("error", "修改失败"))
}

suspend fun deleteAccount(token: String):Unit = withContext(Dispatchers.IO) {
    // Sends an empty JSON object; the token alone tells the server whose account to delete.
    val json = httpPostJson("/api/auth/delete", JSONObject(), token)
    val root = JSONObject(json)
    if (root.has("error")) throw Exception(root.optString("error", "注销失败"))
}

suspend fun submitFeedbackMessage(token: String, content: String): Unit = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("content", content) }
    // An error field in a 200 reply throws its text, with "提交失败" as the default message.
    val json = httpPostJson("/api/feedback/message", body, token)
    val root = JSONObject(json)
    if (root.has("error")) throw Exception(root.optString("error", "提交失败"))
}

// Returns an empty list when the request or parsing fails
suspend fun fetchTimeMachine(): List<TimeMachineDay> = withContext(Dispatchers.IO) {
    val result = mutableListOf<TimeMachineDay>()
    try {
        // The city is added only when non-empty, and unlike the other calls "市" is not stripped
        // here.
        val cityParam = if (LocationStore.effectiveCity.isNotEmpty()) {
            "&city=${URLEncoder.encode(LocationStore.effectiveCity, "UTF-8")}"
        } else ""
        val url = "$SERVER_BASE/api/timemachine?lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}$cityParam"
        // Uses a 120 s timeout, the longest of the GET calls.
        val json = httpGet(url, 120000)
        val root = JSONObject(json)
        if (root.has("error")) return@withContext emptyList()
        val daysArr = root.optJSONArray("days") ?: return@withContext emptyList()
        // 0..length-1 is an empty range when the array is empty, so no days are added.
        for (i in 0..daysArr.length()-1) {
            // Entries that are not objects are skipped. Missing sub-objects become empty ones, so
            // their fields fall back to 0 and "".
            val d = daysArr.optJSONObject(i) ?: continue
            val suitObj = d.optJSONObject("suitability") ?: JSONObject()
            val bestObj = d.optJSONObject("bestPeriods") ?: JSONObject()
            val fishObj = d.optJSONObject("bestFish") ?: JSONObject()
            val fish2Obj = d.optJSONObject("secondBestFish") ?: JSONObject()
            val methodsArr = d.optJSONArray("methods") ?: JSONArray()
            val methodsList = buildList {
                for (j in 0..methodsArr.length()-1) {
                    val m = methodsArr.optJSONObject(j) ?: continue
                    add(MethodInfoData(
                        name = m.optString("name",""),
                        description = m.optString("description",""),
                        score = m.optDouble("score",0.0),
                        depth = m.optString("depth","")
                    ))
                }
            }
            result.add(TimeMachineDay(
                date = d.optString("date",""),
                dayLabel = d.optString("dayLabel",""),
                suitability = SuitabilityData(suitObj.optInt("score"), suitObj.optString("description")),
                bestPeriods = BestPeriodsData(bestObj.optString("morning"), bestObj.optString("evening")),
                bestFish = FishInfoData(fishObj.optString("name"), fishObj.optInt("rate"), fishObj.optString("guide"), fishObj.optString("tips")),
                secondBestFish = FishInfoData(fish2Obj.optString("name"), fish2Obj.optInt("rate"), fish2Obj.optString("guide"), fish2Obj.optString("tips")),
                methods = methodsList,
                hookTips = d.optString("hookTips","")
            ))
        }
    } catch (_: Exception) { return@withContext emptyList() }
    // Any exception inside the loop discards the days already collected and returns an empty list.
    result
}

/**
 * Returns null on an error field or on any exception, using a shorter 8 s timeout.
 */
suspend fun fetchFeedbackSummary(no: String, lat: Double, lng: Double): FeedbackSummary? = withContext(Dispatchers.IO) {
    try {
        val url = "$SERVER_BASE/api/feedback/summary?no=${URLEncoder.encode(no, "UTF-8")}&lat=$lat&lng=$lng"
        val json = httpGet(url, 8000)
        val root = JSONObject(json)
        if (root.has("error")) return@withContext null
        parseFeedbackSummary(root)
    } catch (_: Exception) { null }
}

// ── 反馈系统核心接口 ──

/** 多维反馈打标签 */
suspend fun submitFeedback(token: String, no: String, lat: Double, lng: Double,
    type: String, action: String = "", dimension: String = "", status: String = ""): FeedbackSummary {
    // Unlike fetchFeedbackSummary this call throws on failure. Its reply is parsed as the updated
    // summary for the spot.
    return withContext(Dispatchers.IO) {
        // Optional fields are left out when empty, so only no, lat, lng and type are always sent.
        val body = JSONObject().apply {
            put("no", no); put("lat", lat); put("lng", lng); put("type", type)
            if (action.isNotEmpty()) put("action", action)
            if (dimension.isNotEmpty()) put("dimension", dimension)
            if (status.isNotEmpty()) put("status", status)
        }
        val resp = JSONObject(httpPostJson("/api/feedback/submit", body, token))
        if (resp.has("error")) throw Exception(resp.optString("error", "提交失败"))
        parseFeedbackSummary(resp)
    }
}

/**
 * A missing dimensions array gives an empty list and non-object entries are skipped. Counts
 * default to 0 and myFeedbacked to false.
 */
private fun parseFeedbackSummary(root: JSONObject): FeedbackSummary {
    val dims = mutableListOf<FeedbackDim>()
    val arr = root.optJSONArray("dimensions")
    arr?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            dims.add(FeedbackDim(o.optString("dimension", ""), o.optString("status", ""), o.optLong("count", 0)))
        }
    }
    return FeedbackSummary(
        likes = root.optLong("likes", 0), dislikes = root.optLong("dislikes", 0),
        myFeedbacked = root.optBoolean("myFeedbacked", false),
        myAction = root.optString("myAction", ""), dimensions = dims)
}

// ── 用户钓点接口 ──

suspend fun createUserSpot(token: String, lat: Double, lng: Double,
    direction: String, method: String, fish: List<String>, province: String): String =
    withContext(Dispatchers.IO) {
        // The fish list is sent as a JSON array in the given order.
        val body = JSONObject().apply {
            put("lat", lat); put("lng", lng)
            put("direction", direction); put("method", method)
            put("province", province)
            put("fish", JSONArray().apply { fish.forEach { put(it) } })
        }
        val resp = JSONObject(httpPostJson("/api/user-spots/create", body, token))
        if (resp.has("error")) throw Exception(resp.optString("error", "创建失败"))
        // Returns the number the server assigned, or "" when the reply has none.
        resp.optString("no", "")
    }

suspend fun deleteUserSpot(token: String, no: String) {
    withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("no", no) }
        // The spot is named only by its number; the token identifies the user.
        val resp = JSONObject(httpPostJson("/api/user-spots/delete", body, token))
        if (resp.has("error")) throw Exception(resp.optString("error", "删除失败"))
    }
}

/** 获取我的发布 */
suspend fun apiGetMyUserSpots(token: String): MyUserSpotsResult =
    withContext(Dispatchers.IO) {
        // Lists the caller's published spots with totals. HTTP failures, invalid JSON and error
        // fields all throw.
        val json = httpGetWithToken("$SERVER_BASE/api/user-spots/my", 10000, token)
        val root = JSONObject(json)
        if (root.has("error")) throw Exception(root.optString("error", "查询失败"))
        val arr = root.optJSONArray("spots") ?: JSONArray()
        val items = mutableListOf<MyUserSpot>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val fish = mutableListOf<String>()
            // A spot without a fish array gets an empty list, and non-string elements are
            // converted by optString.
            o.optJSONArray("fish")?.let { fa ->
                for (j in 0 until fa.length()) fish.add(fa.optString(j))
            }
            items.add(MyUserSpot(
                no = o.optString("no"), lat = o.optDouble("lat", 0.0),
                lng = o.optDouble("lng", 0.0), direction = o.optString("direction"),
                method = o.optString("method"), fish = fish,
                province = o.optString("province"), createdAt = o.optLong("createdAt", 0),
                likes = o.optLong("likes", 0)))
        }
        // total and totalLikes come from the top level, not from counting the parsed items.
        MyUserSpotsResult(
            total = root.optInt("total", 0),
            totalLikes = root.optLong("totalLikes", 0),
            spots = items)
    }

// ── 品标论坛 ──

data class CommunityPost(
    val id: Long, val content: String, val images: List<String>,
    val likesCount: Int = 0, val commentsCount: Int = 0,
    val nickname: String, val authorAvatar: String, val authorId: String = "",
    val createdAt: Long, val lastReplyTime: Long = 0, val myLiked: Boolean = false,
    val ipLocation: String
)

/** 动态广场 feed */
suspend fun fetchCommunityFeed(token: String?, page: Int, size: Int): List<CommunityPost> =
    withContext(Dispatchers.IO) {
        /**
         * With a non-empty token the request carries it, so fields such as myLiked can reflect the
         * user. Any failure returns an empty list.
         */
        try {
            val url = "$SERVER_BASE/api/community/feed?page=$page&size=$size"
            val json = if (!token.isNullOrEmpty()) httpGetWithToken(url, 10000, token)
                       else httpGet(url, 10000)
            val root = JSONObject(json)
            val arr = root.optJSONArray("posts") ?: return@withContext emptyList()
            val posts = mutableListOf<CommunityPost>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                posts.add(CommunityPost(
                    id = o.optLong("id"),
                    content = o.optString("content", ""),
                    images = parseStringArray(o.optJSONArray("images")),
                    likesCount = o.optInt("likesCount", 0),
                    commentsCount = o.optInt("commentsCount", 0),
                    nickname = o.optString("nickname", ""),
                    authorAvatar = o.optString("authorAvatar", ""),
                    authorId = o.optString("authorId", ""),
                    createdAt = o.optLong("createdAt"),
                    lastReplyTime = o.optLong("lastReplyTime"),
                    myLiked = o.optBoolean("myLiked", false),
                    ipLocation = o.optString("ipLocation", "")))
            }
            posts
        } catch (_: Exception) { emptyList() }
    }

/**
 * The nullable fields default to null, so an instance needs only the position, the rod flag, the
 * geometry id and the confidence.
 */
data class FishingPoint(
    val lat: Double,
    val lon: Double,
    val hasRod: Boolean,
    val geometryId: Int,
    val confidence: String,
    val reportSpecies: Boolean? = null,
    val speciesNames: String? = null,
    val timePeriod: String? = null,
    val reportCount: Int? = null,
    val feeding: Boolean? = null,
    val hasOwnRod: Boolean? = null,
)

data class FishReport(
    val reporter: String,
    val targetFish: String,
    val content: String,
    val mediaUrl: String,
    val savedAt: Long,
    val favoritesCount: Int
)

// --- API ---

/** YYMM */
fun currentMonthCode(): String {
    /**
     * Formats the device-local date as a two-digit year followed by a two-digit month. Locale.US
     * keeps the digits ASCII whatever the device language.
     */
    return SimpleDateFormat("yyMM", Locale.US).format(Date())
}

fun dayOfWeek(): String {
    // The "E" pattern with the English locale gives the short weekday name, such as "Mon" or
    // "Sat".
    val sdf = SimpleDateFormat("E", Locale.ENGLISH)
    return sdf.format(Date())
}

/**
 * Returns 0 to 23 in the device's default time zone.
 */
fun hourOfDay(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

/**
 * A null array gives an empty list. Elements that are not strings are converted by optString, and
 * a JSON null element becomes the text optString returns for it.
 */
private fun parseStringArray(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    val out = ArrayList<String>(arr.length())
    for (i in 0 until arr.length()) {
        out.add(arr.optString(i, ""))
    }
    return out
}

private fun parseCommunityPostList(arr: JSONArray): List<CommunityPost> {
    val list = ArrayList<CommunityPost>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        list.add(
            CommunityPost(
                id = o.optLong("id"),
                content = o.optString("content", ""),
                images = parseStringArray(o.optJSONArray("images")),
                likesCount = o.optInt("likesCount", 0),
                commentsCount = o.optInt("commentsCount", 0),
                nickname = o.optString("nickname", ""),
                authorAvatar = o.optString("authorAvatar", ""),
                authorId = o.optString("authorId", ""),
                createdAt = o.optLong("createdAt"),
                lastReplyTime = o.optLong("lastReplyTime"),
                myLiked = o.optBoolean("myLiked", false),
                ipLocation = o.optString("ipLocation", "")
            )
        )
    }
    return list
}

/** 登录后获取当前用户的论坛帖子 */
suspend fun fetchMyPosts(token: String, page: Int, size: Int): List<CommunityPost> = withContext(Dispatchers.IO) {
    // An error field, a missing posts array and any exception all give an empty list.
    try {
        val url = "$SERVER_BASE/api/community/my-posts?page=$page&size=$size"
        val resp = httpGetWithToken(url, 10000, token)
        val obj = JSONObject(resp)
        if (obj.has("error")) return@withContext emptyList()
        val arr = obj.optJSONArray("posts") ?: return@withContext emptyList()
        val list = ArrayList<CommunityPost>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                CommunityPost(
                    id = o.optLong("id"),
                    content = o.optString("content", ""),
                    images = parseStringArray(o.optJSONArray("images")),
                    likesCount = o.optInt("likesCount", 0),
                    commentsCount = o.optInt("commentsCount", 0),
                    nickname = o.optString("nickname", ""),
                    authorAvatar = o.optString("authorAvatar", ""),
                    authorId = o.optString("authorId", ""),
                    createdAt = o.optLong("createdAt"),
                    lastReplyTime = o.optLong("lastReplyTime"),
                    myLiked = o.optBoolean("myLiked", false),
                    ipLocation = o.optString("ipLocation", "")
                )
            )
        }
        list
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * 发帖
 * @param images 图片 key 列表
 */
suspend fun publishPost(token: String, content: String, images: List<String>): CommunityPost = withContext(Dispatchers.IO) {
    // images holds upload keys such as those returned by getUploadTicket, and they are sent in
    // list order.
    val body = JSONObject().apply {
        put("content", content)
        val imgArr = JSONArray()
        images.forEach { imgArr.put(it) }
        put("images", imgArr)
    }
    val resp = httpPostJson("/api/community/post", body, token)
    val json = JSONObject(resp)
    if (json.has("error")) throw Exception(json.optString("error", "发布失败"))
    // The post is built only from the reply. likesCount, commentsCount, authorId, lastReplyTime
    // and myLiked are not read and keep their defaults.
    CommunityPost(
        id = json.optLong("id"),
        content = json.optString("content", ""),
        images = parseStringArray(json.optJSONArray("images")),
        nickname = json.optString("nickname", ""),
        authorAvatar = json.optString("authorAvatar", ""),
        createdAt = json.optLong("createdAt"),
        ipLocation = json.optString("ipLocation", "")
    )
}

/**
 * 点赞/取消点赞
 * @return Pair(isLiked, likesCount)
 */
suspend fun togglePostLike(token: String, postId: Long): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
    // The server decides the new state. The pair holds the reported liked flag and count, which
    // default to false and 0 when missing.
    val body = JSONObject().apply { put("postId", postId) }
    val resp = httpPostJson("/api/community/post/like", body, token)
    val json = JSONObject(resp)
    if (json.has("error")) throw Exception(json.optString("error", "操作失败"))
    Pair(json.optBoolean("liked", false), json.optInt("likesCount", 0))
}

/** 发表评论 */
suspend fun addCommunityComment(token: String, postId: Long, content: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("content", content) }
    // The post id travels in the path, and the body holds only the content.
    val resp = httpPostJson("/api/community/post/$postId/comment", body, token)
    val json = JSONObject(resp)
    if (json.has("error")) throw Exception(json.optString("error", "评论失败"))
}

/**
 * The reply is a top-level JSON array, and the avatar is read from authorAvatar. No token is sent,
 * and any failure gives an empty list.
 */
suspend fun fetchCommunityComments(postId: Long): List<CommunityComment> = withContext(Dispatchers.IO) {
    try {
        val resp = httpGet("$SERVER_BASE/api/community/post/$postId/comments", 10000)
        val arr = JSONArray(resp)
        val list = ArrayList<CommunityComment>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(CommunityComment(
                id = o.optLong("id"),
                userId = o.optString("userId", ""),
                nickname = o.optString("nickname", ""),
                avatar = o.optString("authorAvatar", ""),
                content = o.optString("content", ""),
                createdAt = o.optLong("createdAt"),
                ipLocation = o.optString("ipLocation", "")
            ))
        }
        list
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * A token, when present, is sent with the request. An error field or any exception returns null.
 */
suspend fun fetchPostDetail(token: String?, postId: Long): CommunityPost? = withContext(Dispatchers.IO) {
    try {
        val url = "$SERVER_BASE/api/community/post/$postId"
        val resp = if (!token.isNullOrEmpty()) httpGetWithToken(url, 10000, token) else httpGet(url, 10000)
        val o = JSONObject(resp)
        if (o.has("error")) return@withContext null
        CommunityPost(
            id = o.optLong("id"),
            content = o.optString("content", ""),
            images = parseStringArray(o.optJSONArray("images")),
            likesCount = o.optInt("likesCount", 0),
            commentsCount = o.optInt("commentsCount", 0),
            nickname = o.optString("nickname", ""),
            authorAvatar = o.optString("authorAvatar", ""),
            authorId = o.optString("authorId", ""),
            createdAt = o.optLong("createdAt"),
            lastReplyTime = o.optLong("lastReplyTime"),
            myLiked = o.optBoolean("myLiked", false),
            ipLocation = o.optString("ipLocation", "")
        )
    } catch (e: Exception) {
        null
    }
}

/** 获取上传凭证 */
suspend fun getUploadTicket(token: String, ext: String): Pair<String, String> = withContext(Dispatchers.IO) {
    // Returns the object key and the upload URL; either one is "" when missing from the reply.
    val urlStr = "$SERVER_BASE/api/upload-ticket?ext=$ext"
    val resp = httpGetWithToken(urlStr, 10000, token)
    val obj = JSONObject(resp)
    if (obj.has("error")) throw Exception(obj.optString("error", "获取上传票据失败"))
    Pair(obj.optString("key", ""), obj.optString("putUrl", ""))
}

// Chat, user lookup and region list calls, each run on the IO dispatcher.

data class Conversation(
    val peerId: String = "",
    val peerNickname: String = "",
    val peerAvatar: String = "",
    val lastContent: String = "",
    val lastMsgType: String = "text",
    val lastFromMe: Boolean = false,
    val lastTime: Long = 0L,
    val unread: Int = 0
)

/**
 * The reply is a top-level array; missing fields default to "", "text", false or 0.
 */
suspend fun fetchConversations(token: String): List<Conversation> = withContext(Dispatchers.IO) {
    try {
        val resp = httpGetWithToken("$SERVER_BASE/api/chat/conversations", 10_000, token)
        val arr = JSONArray(resp)
        val result = mutableListOf<Conversation>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(Conversation(
                peerId = obj.optString("peerId", ""),
                peerNickname = obj.optString("peerNickname", ""),
                peerAvatar = obj.optString("peerAvatar", ""),
                lastContent = obj.optString("lastContent", ""),
                lastMsgType = obj.optString("lastMsgType", "text"),
                lastFromMe = obj.optBoolean("lastFromMe", false),
                lastTime = obj.optLong("lastTime", 0),
                unread = obj.optInt("unread", 0)
            ))
        }
        result
    } catch (_: Exception) { emptyList() }
}

suspend fun fetchChatMessages(token: String, peer: String, page: Int = 1): List<ChatMessage> =
    withContext(Dispatchers.IO) {
        try {
            // peer is URL-encoded, and page defaults to 1.
            val encodedPeer = URLEncoder.encode(peer, "UTF-8")
            val resp = httpGetWithToken("$SERVER_BASE/api/chat/messages?peer=$encodedPeer&page=$page", 10_000, token)
            val arr = JSONArray(resp)
            val result = mutableListOf<ChatMessage>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                result.add(ChatMessage(
                    id = obj.optLong("id", 0),
                    from = obj.optString("from", ""),
                    fromNickname = obj.optString("fromNickname", ""),
                    fromAvatar = obj.optString("fromAvatar", ""),
                    content = obj.optString("content", ""),
                    msgType = obj.optString("msgType", "text"),
                    createdAt = obj.optLong("createdAt", 0)
                ))
            }
            result
        } catch (_: Exception) { emptyList() }
    }

/**
 * Returns the server's message id, or 0 when the reply has none.
 */
suspend fun sendChatMessage(
    token: String,
    to: String,
    content: String,
    msgType: String = "text"
): Long = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("to", to); put("content", content); put("msgType", msgType)
    }
    val resp = JSONObject(httpPostJson("/api/chat/send", body, token))
    if (resp.has("error")) throw Exception(resp.optString("error", "发送失败"))
    resp.optLong("id", 0)
}

/**
 * Throws the server's error text, with "操作失败" as the default message.
 */
suspend fun blockUser(token: String, userId: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("userId", userId) }
    val resp = JSONObject(httpPostJson("/api/chat/block", body, token))
    if (resp.has("error")) throw Exception(resp.optString("error", "操作失败"))
}

/**
 * Returns (userId, nickname); either is "" when missing. An error field throws, for example when
 * no user matches.
 */
suspend fun findUserByPhone(token: String, phone: String): Pair<String, String> =
    withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(phone, "UTF-8")
        val resp = JSONObject(
            httpGetWithToken("$SERVER_BASE/api/chat/find-user?phone=$encoded", 10_000, token)
        )
        if (resp.has("error")) throw Exception(resp.optString("error", "查找失败"))
        Pair(resp.optString("userId", ""), resp.optString("nickname", ""))
    }

/**
 * Mirrors blockUser against the unblock path.
 */
suspend fun unblockUser(token: String, userId: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("userId", userId) }
    val resp = JSONObject(httpPostJson("/api/chat/unblock", body, token))
    if (resp.has("error")) throw Exception(resp.optString("error", "操作失败"))
}

// ── 省级列表 ─────────────────────────────────────────────────────

suspend fun fetchGroupProvinces(): List<RegionNode> = withContext(Dispatchers.IO) {
    // Has no catch, so HTTP and JSON failures propagate to the caller. The reply is a top-level
    // array of adcode and name pairs.
    val resp = httpGet("$SERVER_BASE/api/groupchat/regions/provinces", 10_000)
    val arr = JSONArray(resp)
    (0 until arr.length()).map { i ->
        val obj = arr.getJSONObject(i)
        RegionNode(obj.optString("adcode"), obj.optString("name"))
    }
}

suspend fun fetchGroupCities(provinceAdcode: String): List<RegionNode> = withContext(Dispatchers.IO) {
    // The province adcode goes into the query as given.
    val json = httpGet("$SERVER_BASE/api/groupchat/regions/cities?province=$provinceAdcode", 10000)
    val arr = JSONArray(json)
    (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        RegionNode(obj.optString("adcode"), obj.optString("name"))
    }
}

suspend fun fetchGroupDistricts(cityAdcode: String): List<RegionNode> = withContext(Dispatchers.IO) {
    // District entries also carry coordinates, which default to 0.0 when absent.
    val json = httpGet("$SERVER_BASE/api/groupchat/regions/districts?city=$cityAdcode", 10000)
    val arr = JSONArray(json)
    (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        RegionNode(
            adcode = obj.optString("adcode"),
            name = obj.optString("name"),
            lat = obj.optDouble("lat", 0.0),
            lng = obj.optDouble("lng", 0.0)
        )
    }
}

/**
 * An error field yields null, but HTTP and JSON failures still throw.
 */
suspend fun fetchGroupRegionByLocation(lat: Double, lng: Double): GroupRegionMatch? = withContext(Dispatchers.IO) {
    val json = httpGet("$SERVER_BASE/api/groupchat/regions/by-location?lat=$lat&lng=$lng", 10000)
    val obj = JSONObject(json)
    if (obj.has("error")) return@withContext null
    GroupRegionMatch(
        adcode = obj.optString("adcode"),
        name = obj.optString("name"),
        cityName = obj.optString("cityName"),
        provinceName = obj.optString("provinceName")
    )
}

suspend fun fetchGroupMessages(
    token: String, region: String, beforeId: Long? = null, limit: Int = 50
): List<GroupMessage> = withContext(Dispatchers.IO) {
    var url = "$SERVER_BASE/api/groupchat/messages?region=$region&limit=$limit"
    // beforeId is appended only when given, so the first request omits it.
    if (beforeId != null) url += "&beforeId=$beforeId"
    val json = httpGetWithToken(url, 10000, token)
    val arr = JSONArray(json)
    (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        // A message without a region field falls back to the requested region.
        GroupMessage(
            id = obj.optLong("id"),
            region = obj.optString("region", region),
            userId = obj.optString("userId"),
            nickname = obj.optString("nickname"),
            avatar = obj.optString("avatar"),
            content = obj.optString("content"),
            msgType = obj.optString("msgType", "text"),
            createdAt = obj.optLong("createdAt")
        )
    }
}

/**
 * Any failure gives 0, so callers cannot tell an empty region apart from a failed request.
 */
suspend fun fetchGroupOnline(region: String): Int = withContext(Dispatchers.IO) {
    try {
        val json = httpGet("$SERVER_BASE/api/groupchat/online?region=$region", 10000)
        JSONObject(json).optInt("online", 0)
    } catch (_: Exception) { 0 }
}

/** 举报内容；可选字段为空时不提交 */
suspend fun reportContent(
    token: String,
    targetType: String,
    targetId: String,
    reportedUserId: String = "",
    reason: String = "",
    detail: String = "",
    snapshot: String = ""
) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("targetType", targetType)
        put("targetId", targetId)
        if (reportedUserId.isNotEmpty()) put("reportedUserId", reportedUserId)
        if (reason.isNotEmpty()) put("reason", reason)
        if (detail.isNotEmpty()) put("detail", detail)
        if (snapshot.isNotEmpty()) put("snapshot", snapshot)
    }
    // The reporter's token is required, and an error field throws, with "举报失败" as the default
    // message.
    val resp = httpPostJson("/api/report", body, token)
    val obj = JSONObject(resp)
    if (obj.has("error")) throw Exception(obj.optString("error", "举报失败"))
}

/** 我的黑名单列表（userId 与昵称）；出错时返回空列表 */
suspend fun fetchBlockedUsers(token: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    // The reply is a top-level array of objects, each mapped to a (userId, nickname) pair.
    try {
        val json = httpGetWithToken("$SERVER_BASE/api/chat/blocks", 10000, token)
        val arr = JSONArray(json)
        (0 until arr.length()).map {
            val obj = arr.getJSONObject(it)
            obj.optString("userId") to obj.optString("nickname")
        }
    } catch (_: Exception) {
        emptyList()
    }
}
