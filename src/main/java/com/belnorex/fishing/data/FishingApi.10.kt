package com.belnorex.fishing.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The blocking HTTP call runs on the IO dispatcher, so this is safe to call from the main thread.
 */
suspend fun fetchGroupCities(provinceAdcode: String): List<RegionNode> = withContext(Dispatchers.IO) {
    val json = httpGet("https://api.example/api/groupchat/regions/cities?province=$provinceAdcode", 10000)
    val arr = JSONArray(json)
    (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
        RegionNode(obj.optString("adcode"), obj.optString("name"))
    }
}

suspend fun fetchGroupDistricts(cityAdcode: String): List<RegionNode> = withContext(Dispatchers.IO) {
    val json = httpGet("https://api.example/api/groupchat/regions/districts?city=$cityAdcode", 10000)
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

suspend fun fetchGroupRegionByLocation(lat: Double, lng: Double): GroupRegionMatch? = withContext(Dispatchers.IO) {
    val json = httpGet("https://api.example/api/groupchat/regions/by-location?lat=$lat&lng=$lng", 10000)
    val obj = JSONObject(json)
    // An "error" key in the body means no region matched and yields null, while network or JSON
    // failures still throw.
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
    var url = "https://api.example/api/groupchat/messages?region=$region&limit=$limit"
    // beforeId is sent only for older pages; without it the first page of up to limit messages is
    // requested.
    if (beforeId != null) url += "&beforeId=$beforeId"
    val json = httpGetWithToken(url, 10000, token)
    val arr = JSONArray(json)
    (0 until arr.length()).map {
        val obj = arr.getJSONObject(it)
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
 * Any failure, whether network or parsing, reports 0, so callers cannot tell an empty region from
 * a failed request.
 */
suspend fun fetchGroupOnline(region: String): Int = withContext(Dispatchers.IO) {
    try {
        val json = httpGet("https://api.example/api/groupchat/online?region=$region", 10000)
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
    val resp = httpPostJson("/api/report", body, token)
    val obj = JSONObject(resp)
    // A server error becomes an exception, with a fixed fallback message when the error text is
    // empty.
    if (obj.has("error")) throw Exception(obj.optString("error", "举报失败"))
}

/** 我的黑名单列表（userId 与昵称）；出错时返回空列表 */
suspend fun fetchBlockedUsers(token: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    try {
        val json = httpGetWithToken("https://api.example/api/chat/blocks", 10000, token)
        val arr = JSONArray(json)
        (0 until arr.length()).map {
            val obj = arr.getJSONObject(it)
            obj.optString("userId") to obj.optString("nickname")
        }
    } catch (_: Exception) {
        emptyList()
    }
}
