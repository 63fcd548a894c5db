package com.belnorex.fishing.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * httpGet blocks, so the whole request runs on the IO dispatcher.
 */
suspend fun fetchFishMethods(city: String): LocalFishMethods = withContext(Dispatchers.IO) {
    val url = "https://api.angler.example/api/ai-master/fish-methods?city=${java.net.URLEncoder.encode(city, "UTF-8")}&lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}"
    val json = httpGet(url, 10000)
    val obj = JSONObject(json)
    // Unlike fetchWaterSpots, errors here propagate to the caller, including network and JSON
    // failures.
    if (obj.has("error")) throw Exception(obj.optString("error"))

    // A missing array gives an empty list, not an error.
    val localArr = obj.optJSONArray("localFish") ?: JSONArray()
    val localFish = (0 until localArr.length()).map { i ->
        val o = localArr.getJSONObject(i)
        FishOption(o.optString("name"), o.optString("description"))
    }

    val methodArr = obj.optJSONArray("fishingMethods") ?: JSONArray()
    val fishingMethods = (0 until methodArr.length()).map { i ->
        val o = methodArr.getJSONObject(i)
        val sf = o.optJSONArray("suitableFish")
        // A method without "suitableFish" gets an empty list.
        val suitableFish = if (sf != null) (0 until sf.length()).map { sf.getString(it) } else emptyList()
        MethodOption(o.optString("name"), o.optString("description"), suitableFish)
    }

    LocalFishMethods(localFish, fishingMethods)
}

suspend fun fetchFishingAdvice(city: String, method: String = "taiwan"): WeatherAnalysis = withContext(Dispatchers.IO) {
    // 无城市时：逆地理编码
    val resolvedCity = city.ifEmpty { LocationStore.effectiveCity }.replace("市", "")
    // If both the stored city and reverse geocoding are empty, cityName stays empty and the next
    // line throws.
    val cityName = resolvedCity.ifEmpty { reverseGeocode(LocationStore.effectiveLat, LocationStore.effectiveLng).ifEmpty { resolvedCity } }
    if (cityName.isEmpty()) throw Exception("城市信息为空")
    val url = "https://api.angler.example/api/fishing-advice?city=${java.net.URLEncoder.encode(cityName, "UTF-8")}&lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}&method=${java.net.URLEncoder.encode(method, "UTF-8")}"
    // This call gets a 60-second timeout, versus 10 seconds for the fish-methods request.
    val json = httpGet(url, timeoutMs = 60000)
    val obj = JSONObject(json)
    // The server's "msg" text is preferred over the "error" value for the thrown message.
    if (obj.has("error")) throw Exception(obj.optString("msg", obj.optString("error")))
    parseWeatherAnalysis(json)
}

suspend fun fetchMasterAdvice(city: String, fish: String, method: String): MasterAdvice = withContext(Dispatchers.IO) {
    // Every value is form-encoded, so a space becomes "+": ("city", "a b") gives "city=a+b".
    val params = listOf(
        "city" to city,
        "fish" to fish,
        "method" to method,
        "lat" to LocationStore.effectiveLat.toString(),
        "lng" to LocationStore.effectiveLng.toString()
    ).joinToString("&") { (k, v) -> "$k=${java.net.URLEncoder.encode(v, "UTF-8")}" }
    val json = httpGet("https://api.angler.example/api/ai-master/advice?$params", timeoutMs = 60000)
    val obj = JSONObject(json)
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
    // Any failure, network or parse, returns an empty list, so callers cannot tell "no spots" from
    // an error.
    try {
        val url = "https://api.angler.example/api/water-spots?lat=${lat}&lng=${lng}&radius=${radiusKm}&spots=${spots}"
        val json = httpGet(url, timeoutMs = 15000)
        val obj = JSONObject(json)
        if (obj.has("error")) return@withContext emptyList()
        val features = obj.optJSONArray("features") ?: return@withContext emptyList()
        val result = mutableListOf<WaterSpotFeature>()
        for (i in 0 until features.length()) {
            val feature = features.getJSONObject(i)
            // Features missing geometry or properties are skipped, so the result can be shorter
            // than the array.
            val geometry = feature.optJSONObject("geometry") ?: continue
            val props = feature.optJSONObject("properties") ?: continue
            val coordType = geometry.optString("type", "")
            val coordinates = parseGeoCoords(geometry, coordType)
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
                protectedArea = props.optBoolean("protected", false),
                noFishing = props.optBoolean("no_fishing", false),
                mayBeProhibited = props.optBoolean("may_be_prohibited", false),
                speciesTags = parseStringArray(props.optJSONArray("species_tags")),
                structureSpots = parseStructureSpots(props.optJSONArray("structure_spots")),
                widthEst = props.optDouble("width_est", 0.0),
                type = props.optString("type", ""),
                geometryType = coordType,
                geoCoordinates = coordinates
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
        val url = "https://api.angler.example/api/spot-by-no?no=${java.net.URLEncoder.encode(no, "UTF-8")}"
        val json = httpGet(url, timeoutMs = 10000)
        val obj = JSONObject(json)
        // A missing "found" flag counts as not found and gives null, even if "spot" is present.
        if (!obj.optBoolean("found", false)) return@withContext null
        val spot = obj.optJSONObject("spot") ?: return@withContext null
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
