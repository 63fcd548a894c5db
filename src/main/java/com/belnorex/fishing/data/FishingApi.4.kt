package com.belnorex.fishing.data

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 服务端统一POST，通过 data= 提交 */
private fun postToServer(path: String, jsonBody: JSONObject): String {
    val conn = URL("https://api.sample-host.example$path").openConnection() as HttpURLConnection
    conn.apply { requestMethod = "POST"; setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); doOutput = true; connectTimeout = 10000; readTimeout = 120000 }
    try {
        // The JSON is URL-encoded into a single form field named data.
        val body = "data=" + java.net.URLEncoder.encode(jsonBody.toString(), "UTF-8")
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        if (code != 200) {
            // A missing error stream gives an empty message.
            val blob = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误($code): $blob")
        }
        val raw = conn.inputStream.bufferedReader().readText()
        // 返回体不是JSON时忽略，带 error 字段时抛出
        try { val j = JSONObject(raw); if (j.has("error")) throw Exception(j.optString("error", j.optString("msg", "未知错误"))) } catch (_: JSONException) {}
        return raw
    } finally {
        conn.disconnect()
    }
}

/** 拍照/相册分析（走服务端） */
suspend fun analyzePhotoWithDoubao(bitmap: Bitmap, weatherContext: String = ""): PhotoAnalysis = withContext(Dispatchers.IO) {
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
    val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

    val body = JSONObject().apply {
        put("mode", "photo")
        put("imageBase64", b64)
        if (weatherContext.isNotBlank()) put("weatherContext", weatherContext)
    }
    parsePhotoAnalysis(postToServer("/api/weather", body))
}

/** 钓获分析（走服务端） */
suspend fun analyzeFishCatchWithDoubao(bitmaps: List<Bitmap>): List<FishCatchItem> = withContext(Dispatchers.IO) {
    // An empty list returns without any request.
    if (bitmaps.isEmpty()) return@withContext emptyList()
    val combined = combineFishCatchBitmaps(bitmaps)
    val baos = ByteArrayOutputStream()
    combined.compress(Bitmap.CompressFormat.JPEG, 75, baos)
    // Compression has already finished here, so the combined image can be freed. With one input it
    // is the caller's own bitmap and is left alone.
    if (combined !== bitmaps.first()) combined.recycle()
    val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

    val body = JSONObject().apply {
        put("mode", "fishCatch")
        put("images", org.json.JSONArray(listOf(b64)))
    }
    parseFishCatchResult(postToServer("/api/weather", body))
}

/** 把多张图缩放到同一高度后横向拼接 */
private fun combineFishCatchBitmaps(bitmaps: List<Bitmap>): Bitmap {
    if (bitmaps.size == 1) return bitmaps[0]
    val targetHeight = 800
    val scaled = bitmaps.map { b ->
        val s = targetHeight.toFloat() / b.height
        // Width keeps the aspect ratio. For example, 1200x1600 gives s = 0.5, so the result is
        // 600x800.
        if (s == 1f) b else Bitmap.createScaledBitmap(b, (b.width * s).toInt(), targetHeight, true)
    }
    val totalWidth = scaled.sumOf { it.width }
    val result = Bitmap.createBitmap(totalWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(result)
    canvas.drawColor(android.graphics.Color.WHITE)
    var x = 0
    // Each bitmap is recycled right after it is drawn, except the first input.
    for (b in scaled) { canvas.drawBitmap(b, x.toFloat(), 0f, null); x += b.width; if (b !== bitmaps.first()) b.recycle() }
    return result
}

private fun parseForecastResult(root: JSONObject): WeatherDataResult {
    val now = root.optJSONObject("now") ?: JSONObject()
    // If there is no "T", substringAfter keeps the whole string. The "--:--" default fails the
    // hour parse, so the defaults 5 and 18 apply.
    val sunrise = root.optString("sunrise", "--:--").substringAfter("T")
    val sunset = root.optString("sunset", "--:--").substringAfter("T")
    val sunriseHour = sunrise.split(":").firstOrNull()?.toIntOrNull() ?: 5
    val sunsetHour = sunset.split(":").firstOrNull()?.toIntOrNull() ?: 18

    val todayWeather = Weather(
        city = root.optString("city", ""), district = root.optString("district", ""),
        address = root.optString("address", ""),
        temp = now.optString("temp", "0").toIntOrNull() ?: 0,
        wx = now.optString("text", ""),
        dawn = sunrise, dusk = sunset,
        humidity = now.optString("humidity", "0").toIntOrNull() ?: 0,
        pressure = now.optString("pressure", "0").toIntOrNull() ?: 0,
        windLevel = now.optString("windScale", "0").toIntOrNull() ?: 0,
        windDir = now.optString("windDir", ""), aiConclusion = "数据已更新",
    )

    val hourlyArr = root.optJSONArray("hourly") ?: JSONArray()
    val hourlyList = (0 until hourlyArr.length()).map { i ->
        val h = hourlyArr.getJSONObject(i)
        // Takes HH:mm from an ISO-style timestamp ("...T14:00..." gives "14:00"). Shorter values
        // fall back to the list index as the hour.
        val time = h.optString("fxTime", "").let { if (it.length >= 16) it.substring(11, 16) else "%02d:00".format(i) }
        val temp = h.optString("temp", "0").toIntOrNull() ?: 0
        // The range is inclusive, so with sunrise 05:xx and sunset 18:xx, hours 5 through 18 count
        // as light.
        val isLight = (time.split(":").firstOrNull()?.toIntOrNull() ?: 0) in sunriseHour..sunsetHour
        HourTemp(time, temp, isLight, h.optString("text", ""))
    }

    val dailyArr = root.optJSONArray("daily") ?: JSONArray()
    // At most four forecast days are kept.
    val forecastList = (0 until dailyArr.length().coerceAtMost(4)).map { i ->
        val d = dailyArr.getJSONObject(i)
        val dateStr = d.optString("fxDate", "")
        // "...-07" gives "7" and then "7号". An empty result shows "今天".
        val dayNum = dateStr.substringAfterLast("-").trimStart('0')
        ForecastDay(
            dow = if (dayNum.isNotEmpty()) "${dayNum}号" else "今天", dayStr = dateStr,
            hi = d.optString("tempMax", "0").toIntOrNull() ?: 0,
            lo = d.optString("tempMin", "0").toIntOrNull() ?: 0,
            wx = d.optString("textDay", ""),
            humidity = d.optString("humidity", "0").toIntOrNull() ?: 0,
            windDir = d.optString("windDirDay", "") + " " + d.optString("windScaleDay", "") + "级",
            pressure = d.optString("pressure", "0").toIntOrNull() ?: 0,
            isToday = i == 0,
        )
    }.toMutableList()

    // 历史数据：按顺序插入到列表开头
    val historicalArr = root.optJSONArray("historical")
    if (historicalArr != null) {
        (0 until historicalArr.length()).forEach { i ->
            val h = historicalArr.getJSONObject(i) ?: return@forEach
            val dateStr = h.optString("fxDate", "")
            val dayNum = dateStr.substringAfterLast("-").trimStart('0')
            // Inserting at index i puts the historical days in their own order ahead of the
            // forecast days. The first forecast day keeps isToday.
            forecastList.add(i,
                ForecastDay(
                    dow = if (dayNum.isNotEmpty()) "${dayNum}号" else "未知", dayStr = dateStr,
                    hi = h.optString("tempMax", "0").toIntOrNull() ?: 0,
                    lo = h.optString("tempMin", "0").toIntOrNull() ?: 0,
                    wx = h.optString("textDay", ""),
                    humidity = h.optString("humidity", "0").toIntOrNull() ?: 0,
                    windDir = "",
                    pressure = h.optString("pressure", "0").toIntOrNull() ?: 0,
                    isToday = false,
                )
            )
        }
    }

    return WeatherDataResult(todayWeather, hourlyList, forecastList)
}
