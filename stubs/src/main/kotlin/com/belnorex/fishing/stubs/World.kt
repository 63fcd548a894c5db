// Part of the stand-in for the app's backend (tests and the start command): what the real server
// gets from other services (regions, weather, tides, geocoding, water areas), computed from the
// small data files in resources/stubdata and the request.
package com.belnorex.fishing.stubs

import com.google.gson.*
import java.time.*
import java.time.format.DateTimeFormatter
import kotlin.math.*

class District(val adcode: String, val name: String, val lat: Double, val lng: Double)
class City(val adcode: String, val name: String, val lat: Double, val lng: Double,
           val fish: List<String>, val districts: List<District>)
class Province(val adcode: String, val name: String, val cities: List<City>)
class Tide(val mean: Double, val amp: Double, val epochH: Double, val current: Double)
class DayData(val hi: Double, val lo: Double, val text: String, val hum: Int, val wind: String, val scale: Int, val p: Int)
class CityWeather(val climate: List<Double>, val tide: Tide?, val days: List<DayData>)
class StructSpot(val no: String, val type: String, val lat: Double, val lng: Double, val confidence: Double,
                 val source: String, val side: String, val castDist: Double, val castDir: Double,
                 val fish: List<String>, val direction: String, val method: String)
class WaterArea(val name: String, val city: String, val type: String, val water: Int, val ndvi: Int,
                val road: Int, val remote: Int, val bonus: List<String>, val protectedArea: Boolean,
                val noFishing: Boolean, val mayBeProhibited: Boolean, val species: List<String>,
                val width: Double, val geometry: JsonObject, val spots: List<StructSpot>)

/** One day's weather of a city, its date and values computed for that date. */
class Day(val date: LocalDate, val hi: Int, val lo: Int, val text: String, val hum: Int,
          val windDir: String, val windScale: Int, val pressure: Int) {
    val mean get() = (hi + lo) / 2.0
}

/** A place found for a coordinate: the city and, when it has districts, the nearest one. */
class Place(val province: Province, val city: City, val district: District?)

fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).let { it * it } +
        cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).let { it * it }
    return 2 * 6371.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

fun round1(v: Double) = (v * 10).roundToInt() / 10.0
fun round2(v: Double) = (v * 100).roundToInt() / 100.0

class World(val zone: ZoneId) {
    /** A data file of resources/stubdata (each a JSON object with an "_about" note). */
    fun data(name: String): JsonObject = World::class.java.getResourceAsStream("/stubdata/$name")!!
        .reader(Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) }

    val provinces: List<Province> = data("regions.json").getAsJsonArray("provinces").map { gson.fromJson(it, Province::class.java) }
    private val weatherData: Map<String, CityWeather> = data("weather.json").entrySet()
        .filter { !it.key.startsWith("_") }.associate { it.key to gson.fromJson(it.value, CityWeather::class.java) }
    val waters: List<WaterArea> = data("water.json").getAsJsonArray("waters").map { gson.fromJson(it, WaterArea::class.java) }
    val cities get() = provinces.flatMap { it.cities }

    fun provinceOf(city: City) = provinces.first { city in it.cities }
    fun weatherOf(city: City) = weatherData.getValue(city.adcode)
    fun now(): ZonedDateTime = ZonedDateTime.now(zone)
    fun today(): LocalDate = now().toLocalDate()

    // ---- places ----

    fun cityByName(name: String): City? {
        val n = name.trim().removeSuffix("市")
        if (n.isEmpty()) return null
        return cities.firstOrNull { it.name.removeSuffix("市") == n }
            ?: cities.firstOrNull { c -> c.districts.any { it.name == n || it.name.removeSuffix("区") == n } }
    }

    fun nearest(lat: Double, lng: Double): Place {
        var best: Place? = null
        var bestD = Double.MAX_VALUE
        for (p in provinces) for (c in p.cities) {
            if (c.districts.isEmpty()) {
                val d = haversineKm(lat, lng, c.lat, c.lng)
                if (d < bestD) { bestD = d; best = Place(p, c, null) }
            }
            for (dist in c.districts) {
                val d = haversineKm(lat, lng, dist.lat, dist.lng)
                if (d < bestD) { bestD = d; best = Place(p, c, dist) }
            }
        }
        return best!!
    }

    private fun coords(c: Call): Pair<Double, Double>? {
        val lat = c.qDouble("lat") ?: return null
        val lng = c.qDouble("lng") ?: return null
        if ((lat == 0.0 && lng == 0.0) || abs(lat) > 90 || abs(lng) > 180) return null
        return lat to lng
    }

    /** The city named by ?city=, or else the one nearest to ?lat=&lng=; an unknown name is an error. */
    fun resolveCity(c: Call): City {
        val name = c.q("city")
        if (name.isNotEmpty()) return cityByName(name) ?: appError("暂不支持该城市：$name")
        val (lat, lng) = coords(c) ?: appError("城市信息为空")
        return nearest(lat, lng).city
    }

    fun provinces() = provinces.map { mapOf("adcode" to it.adcode, "name" to it.name) }
    fun cities(province: String) = provinces.firstOrNull { it.adcode == province }?.cities
        ?.map { mapOf("adcode" to it.adcode, "name" to it.name) } ?: emptyList()
    fun districts(city: String) = cities.firstOrNull { it.adcode == city }?.districts
        ?.map { mapOf("adcode" to it.adcode, "name" to it.name, "lat" to it.lat, "lng" to it.lng) } ?: emptyList()

    /** The name of a group-chat region (a district, or a city without districts), or null. */
    fun regionName(adcode: String): String? = cities.firstNotNullOfOrNull { c ->
        c.districts.firstOrNull { it.adcode == adcode }?.name ?: c.name.takeIf { c.adcode == adcode }
    }

    fun regionByLocation(c: Call): Any {
        val (lat, lng) = coords(c) ?: appError("缺少有效坐标")
        val p = nearest(lat, lng)
        return mapOf("adcode" to (p.district?.adcode ?: p.city.adcode), "name" to (p.district?.name ?: p.city.name),
            "cityName" to p.city.name, "provinceName" to p.province.name)
    }

    fun reverseGeocode(c: Call): Any {
        val (lat, lng) = coords(c) ?: appError("缺少有效坐标")
        return mapOf("city" to nearest(lat, lng).city.name)
    }

    /** The AMap web regeo shape (status "1" = success) that LocationHelper reads. */
    fun regeo(c: Call): Any {
        val (lat, lng) = coords(c) ?: return mapOf("status" to "0", "info" to "INVALID_PARAMS")
        // Unlike AMap's regeo, which reports the administrative area that actually contains the
        // point, this stub takes the nearest district centre (or the centre of a city without
        // districts) listed in regions.json. A point far outside every listed region still gets a
        // region. The formatted address stops at province, city and district, with none of the
        // street-level detail AMap adds.
        val p = nearest(lat, lng)
        val district = p.district?.name ?: ""
        return mapOf("status" to "1", "info" to "OK", "regeocode" to mapOf(
            "formatted_address" to p.province.name + p.city.name + district,
            "addressComponent" to mapOf("province" to p.province.name, "city" to p.city.name, "district" to district,
                "adcode" to (p.district?.adcode ?: p.city.adcode))))
    }

    // ---- weather ----

    /** The climate's mean temperature for a date, interpolated between mid-months. */
    fun climateTemp(city: City, date: LocalDate): Double {
        val cl = weatherOf(city).climate
        val pos = date.monthValue - 1 + (date.dayOfMonth - 15.5) / date.lengthOfMonth()
        val i = Math.floorMod(kotlin.math.floor(pos).toInt(), 12)
        val f = pos - kotlin.math.floor(pos)
        return cl[i] * (1 - f) + cl[(i + 1) % 12] * f
    }

    /** The weather of a day, offset -3..6 from today (days beyond repeat the nearest one). */
    fun day(city: City, offset: Int): Day {
        val date = today().plusDays(offset.toLong())
        val d = weatherOf(city).days[(offset + 3).coerceIn(0, 9)]
        val base = climateTemp(city, date)
        val hi = (base + d.hi).roundToInt()
        val lo = (base + d.lo).roundToInt()
        val text = if ((hi + lo) / 2.0 <= 0 && d.text.endsWith("雨") && !d.text.contains("雷")) d.text.replace("雨", "雪") else d.text
        return Day(date, hi, lo, text, d.hum, d.wind, d.scale, d.p)
    }

    /** Temperature at a time: lowest at 05:00, highest at 14:00, cosine-shaped in between. */
    fun tempAt(city: City, t: LocalDateTime): Double {
        val off = (t.toLocalDate().toEpochDay() - today().toEpochDay()).toInt()
        val h = t.hour + t.minute / 60.0
        val (a, b, f) = when {
            h < 5 -> Triple(day(city, off - 1).hi, day(city, off).lo, (h + 10) / 15)
            h < 14 -> Triple(day(city, off).lo, day(city, off).hi, (h - 5) / 9)
            else -> Triple(day(city, off).hi, day(city, off + 1).lo, (h - 14) / 15)
        }
        return a + (b - a) * (1 - cos(PI * f)) / 2
    }

    /** Sunrise and sunset ("HH:mm") on a date at the city, by the NOAA solar formulas. */
    fun sunTimes(city: City, date: LocalDate): Pair<String, String> {
        val g = 2 * PI / 365 * (date.dayOfYear - 1)
        val eqTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) +
            0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val lat = Math.toRadians(city.lat)
        val ha = Math.toDegrees(acos((cos(Math.toRadians(90.833)) / (cos(lat) * cos(decl)) - kotlin.math.tan(lat) * kotlin.math.tan(decl)).coerceIn(-1.0, 1.0)))
        val offsetMin = zone.rules.getOffset(date.atStartOfDay(zone).toInstant()).totalSeconds / 60
        fun fmt(utcMin: Double): String {
            val m = Math.floorMod((utcMin + offsetMin).roundToInt(), 1440)
            return "%02d:%02d".format(m / 60, m % 60)
        }
        return fmt(720 - 4 * (city.lng + ha) - eqTime) to fmt(720 - 4 * (city.lng - ha) - eqTime)
    }

    fun weather(c: Call): Any {
        val city = resolveCity(c)
        val province = provinceOf(city)
        val district = coords(c)?.let { (lat, lng) -> nearest(lat, lng).takeIf { it.city === city }?.district }
        val now = now().toLocalDateTime()
        val today = day(city, 0)
        val (sunrise, sunset) = sunTimes(city, today.date)
        val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmxxx")
        val hourly = (0 until 24).map { i ->
            val t = now.withMinute(0).withSecond(0).withNano(0).plusHours(i.toLong())
            val d = day(city, (t.toLocalDate().toEpochDay() - today.date.toEpochDay()).toInt())
            mapOf("fxTime" to t.atZone(zone).format(iso), "temp" to tempAt(city, t).roundToInt().toString(), "text" to d.text)
        }
        return mapOf(
            "city" to city.name, "district" to (district?.name ?: ""),
            "address" to province.name + city.name + (district?.name ?: ""),
            "sunrise" to sunrise, "sunset" to sunset, "hasTide" to (weatherOf(city).tide != null),
            "now" to mapOf("temp" to tempAt(city, now).roundToInt().toString(), "text" to today.text,
                "humidity" to today.hum.toString(), "pressure" to today.pressure.toString(),
                "windScale" to today.windScale.toString(), "windDir" to today.windDir),
            "hourly" to hourly,
            "daily" to (0..6).map { o -> day(city, o).let { d -> dayJson(d) + mapOf(
                "windDirDay" to d.windDir, "windScaleDay" to d.windScale.toString()) } },
            "historical" to (-3..-1).map { dayJson(day(city, it)) })
    }

    private fun dayJson(d: Day) = mapOf("fxDate" to d.date.toString(), "tempMax" to d.hi.toString(),
        "tempMin" to d.lo.toString(), "textDay" to d.text, "humidity" to d.hum.toString(), "pressure" to d.pressure.toString())

    // ---- tides: one semidiurnal wave with a diurnal part, its range swelling with spring tides ----

    private fun tideHeight(t: Tide, hours: Double): Double {
        val spring = 1 + 0.25 * cos(2 * PI * (hours - t.epochH) / 354.37)
        return t.mean + t.amp * spring * cos(2 * PI * (hours - t.epochH) / 12.42) +
            0.12 * t.amp * cos(2 * PI * (hours - t.epochH - 3) / 24.84)
    }

    private fun hoursOf(t: LocalDateTime) =
        (t.atZone(zone).toEpochSecond() - LocalDateTime.of(2000, 1, 1, 0, 0).atZone(ZoneId.of("+08:00")).toEpochSecond()) / 3600.0

    fun tide(c: Call): Any {
        val city = resolveCity(c)
        val t = weatherOf(city).tide ?: return mapOf("hasTide" to false)
        val tides = (-3..6).map { off ->
            val date = today().plusDays(off.toLong())
            val start = hoursOf(date.atStartOfDay())
            val table = mutableListOf<Map<String, Any>>()
            // extremes, found on a 6-minute grid over the day
            for (i in 0 until 240) {
                val h = start + i / 10.0
                val (a, b, n) = Triple(tideHeight(t, h - 0.1), tideHeight(t, h), tideHeight(t, h + 0.1))
                if ((b > a && b >= n) || (b < a && b <= n)) {
                    val m = i * 6
                    table += mapOf("tideTime" to "%02d:%02d".format(m / 60, m % 60), "tideHeight_mt" to round2(b),
                        "tide_type" to if (b > a) "高潮" else "低潮")
                }
            }
            mapOf("date" to date.toString(), "tideTable" to table)
        }
        val start = hoursOf(today().atStartOfDay())
        val peak = t.amp * 1.25 * 2 * PI / 12.42
        val hourly = (0 until 24).map { hr ->
            val h = start + hr
            val rate = abs(tideHeight(t, h + 0.05) - tideHeight(t, h - 0.05)) / 0.1
            mapOf("date" to today().toString(), "hour" to hr.toString(), "height" to round2(tideHeight(t, h)),
                "current" to round2(t.current * rate / peak))
        }
        return mapOf("hasTide" to true, "tides" to tides, "tideHourly" to hourly)
    }

    // ---- water areas and spots ----

    private fun points(e: JsonElement, out: MutableList<Pair<Double, Double>> = mutableListOf()): List<Pair<Double, Double>> {
        if (e is JsonArray) {
            if (e.size() >= 2 && e[0].isJsonPrimitive) out += e[1].asDouble to e[0].asDouble // [lng, lat]
            else e.forEach { points(it, out) }
        }
        return out
    }

    fun levelOf(w: WaterArea): Pair<Double, String> {
        val total = round1(0.4 * w.water + 0.25 * w.ndvi + 0.2 * w.road + 0.15 * w.remote + 2 * w.bonus.size)
        return total to when { total >= 83 -> "S"; total >= 75 -> "A"; total >= 70 -> "B"; else -> "C" }
    }

    private fun radius(c: Call) = (c.qDouble("radius") ?: 50.0).coerceIn(0.1, 200.0)

    fun watersNear(lat: Double, lng: Double, km: Double) =
        waters.filter { w -> points(w.geometry["coordinates"]).any { haversineKm(lat, lng, it.first, it.second) <= km } }

    fun waterSpots(c: Call): Any {
        val (lat, lng) = coords(c) ?: appError("缺少有效坐标")
        val withSpots = c.q("spots") == "true"
        val features = watersNear(lat, lng, radius(c)).map { w ->
            val (total, level) = levelOf(w)
            mapOf<String, Any>("type" to "Feature", "geometry" to w.geometry, "properties" to mapOf<String, Any>(
                "name" to w.name, "level" to level,
                "color" to mapOf("S" to "#F59E0B", "A" to "#10B981", "B" to "#3B82F6").getOrDefault(level, "#D1D5DB"),
                "total_score" to total, "water_score" to w.water, "ndvi_score" to w.ndvi, "road_score" to w.road,
                "remote_score" to w.remote, "bonus_tags" to w.bonus, "protected" to w.protectedArea,
                "no_fishing" to w.noFishing, "may_be_prohibited" to w.mayBeProhibited, "species_tags" to w.species,
                "structure_spots" to if (!withSpots) emptyList<Any>() else w.spots.map { s -> mapOf(
                    "type" to s.type, "lat" to s.lat, "lng" to s.lng, "confidence" to s.confidence, "source" to s.source,
                    "fish" to s.fish, "side" to s.side, "cast_dist" to s.castDist, "cast_dir" to s.castDir) },
                "width_est" to w.width, "type" to w.type))
        }
        return mapOf("type" to "FeatureCollection", "features" to features)
    }

    fun spotMarkers(c: Call, userSpots: List<UserSpot>): Any {
        val (lat, lng) = coords(c) ?: appError("缺少有效坐标")
        val km = radius(c)
        val structure = waters.flatMap { w -> w.spots.map { w to it } }.map { (w, s) ->
            Triple(haversineKm(lat, lng, s.lat, s.lng), s.lat to s.lng, mapOf(
                "type" to s.type, "lat" to s.lat, "lng" to s.lng, "side" to s.side, "cast_dist" to s.castDist,
                "cast_dir" to s.castDir, "fish" to s.fish, "water_name" to w.name,
                "may_be_prohibited" to (w.mayBeProhibited || w.noFishing), "no" to s.no,
                "direction" to s.direction, "method" to s.method))
        }
        val users = userSpots.map { u ->
            val water = watersNear(u.lat, u.lng, 1.0).firstOrNull()
            Triple(haversineKm(lat, lng, u.lat, u.lng), u.lat to u.lng, mapOf(
                "type" to "user", "lat" to u.lat, "lng" to u.lng, "side" to "", "cast_dist" to 0.0, "cast_dir" to 0.0,
                "fish" to u.fish, "water_name" to (water?.name ?: ""),
                "may_be_prohibited" to (water?.let { it.mayBeProhibited || it.noFishing } ?: false),
                "no" to u.no, "direction" to u.direction, "method" to u.method))
        }
        return mapOf("spots" to (structure + users).filter { it.first <= km }.sortedBy { it.first }.map { it.third })
    }

    /** A structure spot by its number, as {type, lat, lng, name, province, no}, or null. */
    fun structureSpot(no: String): Map<String, Any>? {
        for (w in waters) for (s in w.spots) if (s.no.equals(no, ignoreCase = true)) {
            val city = cities.first { it.adcode == w.city }
            return mapOf("type" to s.type, "lat" to s.lat, "lng" to s.lng, "name" to "${w.name}·${s.type}",
                "province" to provinceOf(city).name, "no" to s.no)
        }
        return null
    }
}
