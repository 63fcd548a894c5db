package com.belnorex.fishing.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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
     * Two-digit year followed by two-digit month, in the device time zone; Locale.US keeps the
     * digits ASCII.
     */
    return SimpleDateFormat("yyMM", Locale.US).format(Date())
}

fun dayOfWeek(): String {
    // Short English day names such as "Mon", independent of the device language.
    val sdf = SimpleDateFormat("E", Locale.ENGLISH)
    return sdf.format(Date())
}

/**
 * 0–23 in the device's default time zone.
 */
fun hourOfDay(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

private fun parseStringArray(arr: JSONArray?): List<String> {
    // A missing array gives an empty list rather than null.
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
        // getJSONObject throws if an element is not an object, failing the whole list.
        val o = arr.getJSONObject(i)
        list.add(
            CommunityPost(
                id = o.optLong("id"),
                content = o.optString("content", ""),
                images = parseStringArray(o.optJSONArray("images")),
                likesCount = o.optInt("likesCount", 0),
                commentsCount = o.optInt("commentsCount", 0),
                authorNickname = o.optString("nickname", ""),
                authorAvatar = o.optString("authorAvatar", ""),
                authorId = o.optString("authorId", ""),
                createdAt = o.optLong("createdAt"),
                lastReplyTime = o.optLong("lastReplyTime"),
                isLiked = o.optBoolean("myLiked", false),
                ipLocation = o.optString("ipLocation", "")
            )
        )
    }
    return list
}

/** 登录后获取当前用户的论坛帖子 */
suspend fun fetchMyPosts(token: String, page: Int, size: Int): List<CommunityPost> = withContext(Dispatchers.IO) {
    // Any failure (network, parse, an "error" key or a missing "posts" array) yields an empty
    // list, so callers cannot tell a failed request from a user with no posts.
    try {
        val url = "https://app.angler.example/api/community/my-posts?page=$page&size=$size"
        val resp = httpGetWithToken(url, 10000, token)
        val obj = JSONObject(resp)
        // The presence of an "error" key marks failure whatever its value.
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
                    authorNickname = o.optString("nickname", ""),
                    authorAvatar = o.optString("authorAvatar", ""),
                    authorId = o.optString("authorId", ""),
                    createdAt = o.optLong("createdAt"),
                    lastReplyTime = o.optLong("lastReplyTime"),
                    isLiked = o.optBoolean("myLiked", false),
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
    val body = JSONObject().apply {
        put("content", content)
        val imgArr = JSONArray()
        images.forEach { imgArr.put(it) }
        put("images", imgArr)
    }
    // Unlike the fetch functions, this one lets network and parse exceptions propagate, and throws
    // when the response carries "error".
    val resp = httpPostJson("/api/community/post", body, token)
    val json = JSONObject(resp)
    if (json.has("error")) throw Exception(json.optString("error", "发布失败"))
    // Only these fields are read from the response; counts, authorId, lastReplyTime and isLiked
    // are not taken from it.
    CommunityPost(
        id = json.optLong("id"),
        content = json.optString("content", ""),
        images = parseStringArray(json.optJSONArray("images")),
        authorNickname = json.optString("nickname", ""),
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
    val body = JSONObject().apply { put("postId", postId) }
    val resp = httpPostJson("/api/community/post/like", body, token)
    val json = JSONObject(resp)
    if (json.has("error")) throw Exception(json.optString("error", "操作失败"))
    // Returns the state reported by the server rather than flipping the local value; absent fields
    // read as not liked and zero likes.
    Pair(json.optBoolean("liked", false), json.optInt("likesCount", 0))
}

/** 发表评论 */
suspend fun addCommunityComment(token: String, postId: Long, content: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("content", content) }
    val resp = httpPostJson("/api/community/post/$postId/comment", body, token)
    val json = JSONObject(resp)
    // The response is only checked for "error"; the new comment is not returned, so callers must
    // refetch to show it.
    if (json.has("error")) throw Exception(json.optString("error", "评论失败"))
}

suspend fun fetchCommunityComments(postId: Long): List<CommunityComment> = withContext(Dispatchers.IO) {
    try {
        val resp = httpGet("https://app.angler.example/api/community/post/$postId/comments", 10000)
        // This endpoint answers with a top-level JSON array, not an object, and is requested
        // without a token.
        val arr = JSONArray(resp)
        val list = ArrayList<CommunityComment>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(CommunityComment(
                id = o.optLong("id"),
                userId = o.optString("userId", ""),
                nickname = o.optString("nickname", ""),
                authorAvatar = o.optString("authorAvatar", ""),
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

suspend fun fetchPostDetail(token: String?, postId: Long): CommunityPost? = withContext(Dispatchers.IO) {
    try {
        val url = "https://app.angler.example/api/community/post/$postId"
        // A null or empty token sends an anonymous request instead of failing.
        val resp = if (!token.isNullOrEmpty()) httpGetWithToken(url, 10000, token) else httpGet(url, 10000)
        val o = JSONObject(resp)
        if (o.has("error")) return@withContext null
        CommunityPost(
            id = o.optLong("id"),
            content = o.optString("content", ""),
            images = parseStringArray(o.optJSONArray("images")),
            likesCount = o.optInt("likesCount", 0),
            commentsCount = o.optInt("commentsCount", 0),
            authorNickname = o.optString("nickname", ""),
            authorAvatar = o.optString("authorAvatar", ""),
            authorId = o.optString("authorId", ""),
            createdAt = o.optLong("createdAt"),
            lastReplyTime = o.optLong("lastReplyTime"),
            isLiked = o.optBoolean("myLiked", false),
            ipLocation = o.optString("ipLocation", "")
        )
    } catch (e: Exception) {
        null
    }
}

/** 获取上传凭证 */
suspend fun getUploadTicket(token: String, ext: String): Pair<String, String> = withContext(Dispatchers.IO) {
    val urlStr = "https://app.angler.example/api/upload-ticket?ext=$ext"
    val resp = httpGetWithToken(urlStr, 10000, token)
    val obj = JSONObject(resp)
    if (obj.has("error")) throw Exception(obj.optString("error", "获取上传票据失败"))
    // Returns (key, putUrl). Missing fields become empty strings rather than an exception, so
    // callers must check them before uploading.
    Pair(obj.optString("key", ""), obj.optString("putUrl", ""))
}
