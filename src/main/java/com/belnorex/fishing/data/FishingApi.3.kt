package com.belnorex.fishing.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchSpotMarkers(lat: Double, lng: Double, radiusKm: Double = 50.0): List<SpotMarkerResponse> {
    return withContext(Dispatchers.IO) {
        // Any failure here (network, invalid JSON, a non-object entry) is swallowed and returns an
        // empty list, so callers cannot tell a failure from an area with no markers.
        try {
            val json = httpGet("https://android.angling.example/api/spot-markers?lat=$lat&lng=$lng&radius=$radiusKm", 15_000)
            val obj = JSONObject(json)
            // A body that reports an error and carries no "spots" yields an empty list. If both
            // keys are present, the spots are still parsed.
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
                        // The comma-separated "fish" string is used only when the array form gave
                        // nothing. Parts are trimmed and empties dropped, e.g. "carp, bass ,,"
                        // becomes ["carp", "bass"].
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
 * Every result is a list of rings of [lng, lat] pairs, whatever the GeoJSON type. Unknown types
 * and a missing "coordinates" give an empty list. A point that is not a numeric array throws, so
 * the caller must catch.
 */
private fun parseGeoCoords(geom: JSONObject, type: String): List<List<List<Double>>> {
    val coords = geom.optJSONArray("coordinates") ?: return emptyList()
    return when (type) {
        "Polygon" -> {
            // coordinates = [[ [lng,lat], ... ]]  → 需要 [[[lng,lat], ...]]
            val ring = coords.optJSONArray(0) ?: return emptyList()
            val points = (0 until ring.length()).map { j ->
                val pt = ring.getJSONArray(j)
                // Longitude stays first as in GeoJSON, and any third value such as altitude is
                // ignored.
                listOf(pt.getDouble(0), pt.getDouble(1))
            }
            listOf(points)
        }
        "MultiPolygon" -> {
            // coordinates = [ [[ [lng,lat], ... ]], ... ]
            val rings = mutableListOf<List<List<Double>>>()
            for (i in 0 until coords.length()) {
                val poly = coords.getJSONArray(i)
                // A polygon without an outer ring is skipped rather than ending the parse, so the
                // result can hold fewer rings than there are polygons.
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
            // The line's points become one ring, so the output has the same three-level shape as
            // the polygon cases.
            listOf(points) // 单线段也作为一个 ring
        }
        else -> emptyList()
    }
}

private fun parseStringArray(arr: JSONArray?): List<String> {
    // A missing array reads as an empty list.
    if (arr == null) return emptyList()
    return (0 until arr.length()).map { arr.getString(it) }
}

private fun parseStructureSpots(arr: JSONArray?): List<StructureSpot> {
    if (arr == null) return emptyList()
    // Each entry is parsed inside its own try, so one malformed spot is dropped rather than
    // failing the whole list.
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

private fun parseWeatherAnalysis(json: String): WeatherAnalysis {
    val obj = JSONObject(json)
    // Missing sections become empty objects, so their fields fall back to 0 or "" instead of
    // throwing. Invalid top-level JSON or a non-object in "methods" still throws to the caller.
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

private fun parseAdvice(json: String): MasterAdvice {
    val obj = JSONObject(json)
    // Every missing section or field becomes "" or false, so the result is always fully populated.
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

private fun parseFishCatchResult(json: String): List<FishCatchItem> {
    val obj = JSONObject(json)
    // A body without "catches" gives an empty list. Invalid JSON throws.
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
