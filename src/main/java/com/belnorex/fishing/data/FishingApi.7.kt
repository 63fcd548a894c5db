package com.belnorex.fishing.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── 反馈系统核心接口 ──

/** 多维反馈打标签 */
suspend fun submitFeedback(token: String, no: String, lat: Double, lng: Double,
    type: String, action: String = "", dimension: String = "", status: String = ""): FeedbackSummary {
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("no", no); put("lat", lat); put("lng", lng); put("type", type)
            // Empty strings mean "not set": those keys are left out of the body entirely instead
            // of being sent as empty values.
            if (action.isNotEmpty()) put("action", action)
            if (dimension.isNotEmpty()) put("dimension", dimension)
            if (status.isNotEmpty()) put("status", status)
        }
        val resp = JSONObject(httpPostJson("/api/feedback/submit", body, token))
        // Any response carrying an "error" key throws with the server's message; the fixed text is
        // used only when that value is absent.
        if (resp.has("error")) throw Exception(resp.optString("error", "提交失败"))
        parseFeedbackSummary(resp)
    }
}

private fun parseFeedbackSummary(root: JSONObject): FeedbackSummary {
    val dims = mutableListOf<FeedbackDim>()
    val arr = root.optJSONArray("dimensions")
    arr?.let { a ->
        for (i in 0 until a.length()) {
            // Entries that are not objects are skipped, so the list may be shorter than the array.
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
        val body = JSONObject().apply {
            put("lat", lat); put("lng", lng)
            put("direction", direction); put("method", method)
            put("province", province)
            put("fish", org.json.JSONArray().apply { fish.forEach { put(it) } })
        }
        val resp = JSONObject(httpPostJson("/api/user-spots/create", body, token))
        if (resp.has("error")) throw Exception(resp.optString("error", "创建失败"))
        // An empty string is returned when the response has no "no" field, even though no error
        // was reported.
        resp.optString("no", "")
    }

suspend fun deleteUserSpot(token: String, no: String) {
    withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("no", no) }
        val resp = JSONObject(httpPostJson("/api/user-spots/delete", body, token))
        if (resp.has("error")) throw Exception(resp.optString("error", "删除失败"))
    }
}

/** 获取我的发布 */
suspend fun apiGetMyUserSpots(token: String): MyUserSpotsResult =
    withContext(Dispatchers.IO) {
        val json = httpGetWithToken("https://service.example/api/user-spots/my", 10000, token)
        val root = JSONObject(json)
        if (root.has("error")) throw Exception(root.optString("error", "查询失败"))
        // A missing "spots" array gives an empty list, while total and totalLikes are still read
        // from the root.
        val arr = root.optJSONArray("spots") ?: org.json.JSONArray()
        val items = mutableListOf<MyUserSpot>()
        for (i in 0 until arr.length()) {
            // Unlike the feedback parser, a non-object entry here throws and fails the whole call
            // instead of being skipped.
            val o = arr.getJSONObject(i)
            val fish = mutableListOf<String>()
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
        MyUserSpotsResult(
            total = root.optInt("total", 0),
            totalLikes = root.optLong("totalLikes", 0),
            spots = items)
    }

// ── 品标论坛 ──

data class CommunityPost(
    val id: Long, val content: String, val images: List<String>,
    val likesCount: Int, val commentsCount: Int,
    val nickname: String, val authorAvatar: String, val authorId: String,
    val createdAt: Long, val lastReplyTime: Long, val myLiked: Boolean,
    val ipLocation: String
)

/** 动态广场 feed */
suspend fun fetchCommunityFeed(token: String?, page: Int, size: Int): List<CommunityPost> =
    withContext(Dispatchers.IO) {
        /**
         * Every failure here, whether network, HTTP or JSON parsing, returns an empty list, so
         * callers cannot tell an error from a page with no posts.
         */
        try {
            val url = "https://service.example/api/community/feed?page=$page&size=$size"
            // A null or empty token sends an anonymous request without the token.
            val json = if (!token.isNullOrEmpty()) httpGetWithToken(url, 10000, token)
                       else httpGet(url, 10000)
            val root = JSONObject(json)
            // A response without "posts" counts as an empty page.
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
