package com.belnorex.fishing.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Chat, user lookup and region list calls, each run on the IO dispatcher.

data class ChatMessage(
    val id: Long = 0L,
    val fromUserId: String = "",
    val fromNickname: String = "",
    val fromAvatar: String = "",
    val content: String = "",
    val msgType: String = "text",
    val createdAt: Long = 0L
)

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

// ── Server base URL ──────────────────────────────────────────────

private const val BASE_URL = "https://api.app.example"

suspend fun fetchConversations(token: String): List<Conversation> = withContext(Dispatchers.IO) {
    // Any network or JSON failure is caught and returns an empty list, so callers cannot tell a
    // failed request from having no conversations.
    try {
        val resp = httpGetWithToken("$BASE_URL/api/chat/conversations", 10_000, token)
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
        // Failures here also come back as an empty list, the same as a page with no messages.
        try {
            // Encoding keeps characters such as & or = in the peer id from breaking the query
            // string.
            val encodedPeer = URLEncoder.encode(peer, "UTF-8")
            val resp = httpGetWithToken("$BASE_URL/api/chat/messages?peer=$encodedPeer&page=$page", 10_000, token)
            val arr = JSONArray(resp)
            val result = mutableListOf<ChatMessage>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                result.add(ChatMessage(
                    id = obj.optLong("id", 0),
                    fromUserId = obj.optString("from", ""),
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
    // A reply with an "error" key becomes an exception carrying the server text; the fixed message
    // is used only when that text is absent.
    if (resp.has("error")) throw Exception(resp.optString("error", "发送失败"))
    // Returns 0 when the reply has no id.
    resp.optLong("id", 0)
}

suspend fun blockUser(token: String, userId: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("userId", userId) }
    val resp = JSONObject(httpPostJson("/api/chat/block", body, token))
    if (resp.has("error")) throw Exception(resp.optString("error", "操作失败"))
}

suspend fun findUserByPhone(token: String, phone: String): Pair<String, String> =
    withContext(Dispatchers.IO) {
        // Encoding turns a leading + in the phone number into %2B so the server does not read it
        // as a space.
        val encoded = URLEncoder.encode(phone, "UTF-8")
        val resp = JSONObject(
            httpGetWithToken("$BASE_URL/api/chat/find-user?phone=$encoded", 10_000, token)
        )
        if (resp.has("error")) throw Exception(resp.optString("error", "查找失败"))
        // Missing fields come back as empty strings rather than as an exception.
        Pair(resp.optString("userId", ""), resp.optString("nickname", ""))
    }

suspend fun unblockUser(token: String, userId: String) = withContext(Dispatchers.IO) {
    val body = JSONObject().apply { put("userId", userId) }
    val resp = JSONObject(httpPostJson("/api/chat/unblock", body, token))
    if (resp.has("error")) throw Exception(resp.optString("error", "操作失败"))
}

// ── 省级列表 ─────────────────────────────────────────────────────

suspend fun fetchGroupProvinces(): List<RegionNode> = withContext(Dispatchers.IO) {
    // Unlike the chat fetches, nothing is caught here, so network and parse errors reach the
    // caller.
    val resp = httpGet("$BASE_URL/api/groupchat/regions/provinces", 10_000)
    val arr = JSONArray(resp)
    (0 until arr.length()).map { i ->
        val obj = arr.getJSONObject(i)
        // optString without a fallback gives an empty string for a missing adcode or name.
        RegionNode(obj.optString("adcode"), obj.optString("name"))
    }
}
