package com.belnorex.fishing.data

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 获取用户资料
 */
suspend fun apiGetProfile(token: String): UserProfile = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val url = URL("https://app.example/api/auth/profile")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 10000; conn.readTimeout = 15000
    conn.setRequestProperty("Authorization", "Bearer $token")
    // The finally block disconnects even when a non-200 status or a read failure throws.
    try {
        val code = conn.responseCode
        if (code != 200) {
            // errorStream can be null, so the message then ends with an empty body after the
            // status code.
            val err = conn.errorStream?.let { InputStreamReader(it, kotlin.text.Charsets.UTF_8).readText() } ?: ""
            throw Exception("服务端错误($code): $err")
        }
        val json = InputStreamReader(conn.inputStream, kotlin.text.Charsets.UTF_8).readText()
        parseProfile(json)
    } finally { conn.disconnect() }
}

suspend fun apiUpdateProfile(token: String, nickname: String? = null, avatar: String? = null): UserProfile = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val body = JSONObject()
    // Null arguments are left out of the body entirely rather than sent as JSON null.
    nickname?.let { body.put("nickname", it) }
    avatar?.let { body.put("avatar", it) }
    val json = httpPutJson("/api/auth/profile", body, token)
    parseProfile(json)
}

suspend fun changePassword(token: String, oldPassword: String, newPassword: String):Unit = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val body = JSONObject().apply { put("oldPassword", oldPassword); put("newPassword", newPassword) }
    val json = httpPutJson("/api/auth/password", body, token)
    val root = JSONObject(json)
    // Success is judged only by the absence of an "error" key, and the reply body is otherwise
    // ignored.
    if (root.has("error")) throw Exception(root.optString("error", "修改失败"))
}

suspend fun deleteAccount(token: String):Unit = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val json = httpPostJson("/api/auth/delete", JSONObject(), token)
    val root = JSONObject(json)
    if (root.has("error")) throw Exception(root.optString("error", "注销失败"))
}

suspend fun submitFeedbackMessage(token: String, content: String): Unit = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val body = JSONObject().apply { put("content", content) }
    val json = httpPostJson("/api/feedback/message", body, token)
    val root = JSONObject(json)
    if (root.has("error")) throw Exception(root.optString("error", "提交失败"))
}

// Returns an empty list when the request or parsing fails
suspend fun fetchTimeMachine(): List<TimeMachineDay> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val result = mutableListOf<TimeMachineDay>()
    // Any exception in here discards the days already parsed and yields an empty list, never a
    // partial one.
    try {
        // The city is appended only when non-empty, and it is URL-encoded because it can contain
        // non-ASCII text.
        val cityParam = if (LocationStore.effectiveCity.isNotEmpty()) {
            "&city=${java.net.URLEncoder.encode(LocationStore.effectiveCity, "UTF-8")}"
        } else ""
        val url = "https://app.example/api/timemachine?lat=${LocationStore.effectiveLat}&lng=${LocationStore.effectiveLng}$cityParam"
        val json = httpGet(url, 120000)
        val root = JSONObject(json)
        if (root.has("error")) return@withContext emptyList()
        val daysArr = root.optJSONArray("days") ?: return@withContext emptyList()
        // When the array length is 0 this range is empty and no days are added.
        for (i in 0..daysArr.length()-1) {
            val d = daysArr.optJSONObject(i) ?: continue
            // A missing nested object becomes an empty JSONObject, so its fields fall back to 0 or
            // "" instead of throwing.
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
    result
}

/**
 * This returns null both for a reply with an "error" key and for any network or parse exception.
 */
suspend fun fetchFeedbackSummary(no: String, lat: Double, lng: Double): FeedbackSummary? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    try {
        val url = "https://app.example/api/feedback/summary?no=${java.net.URLEncoder.encode(no, "UTF-8")}&lat=$lat&lng=$lng"
        val json = httpGet(url, 8000)
        val root = JSONObject(json)
        if (root.has("error")) return@withContext null
        parseFeedbackSummary(root)
    } catch (_: Exception) { null }
}
