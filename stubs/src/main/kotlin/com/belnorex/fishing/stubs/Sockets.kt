// Part of the stand-in for the app's backend (tests and the start command): the group-chat socket
// (/api/ws/groupchat) and the private-chat socket (/api/ws/chat), both authorised by the
// handshake's "Authorization: Bearer <token>".
package com.belnorex.fishing.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class Sockets(private val srv: StubServer) {
    private class GroupConn(val user: User) { @Volatile var region: String? = null }

    private val group = ConcurrentHashMap<WebSocket, GroupConn>()
    private val chat = ConcurrentHashMap<WebSocket, User>()

    /** Group members online in a region: the sockets joined to it. */
    fun online(region: String) = group.values.count { it.region == region }

    fun upgrade(c: Call, group: Boolean): MockResponse {
        val user = srv.store.userOrNull(c) ?: fail(401, "未登录或登录已过期")
        return MockResponse().withWebSocketUpgrade(if (group) GroupListener(user) else ChatListener(user))
    }

    private fun WebSocket.sendJson(vararg pairs: Pair<String, Any?>) = send(gson.toJson(mapOf(*pairs)))
    private fun WebSocket.error(message: String) = sendJson("type" to "error", "message" to message)

    private abstract inner class Listener(val user: User) : WebSocketListener() {
        abstract fun remove(ws: WebSocket)
        abstract fun handle(ws: WebSocket, type: String, o: JsonObject)

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = try { JsonParser.parseString(text) as? JsonObject } catch (_: Exception) { null }
            if (o == null) { webSocket.error("消息格式错误"); return }
            try {
                handle(webSocket, o.str("type"), o)
            } catch (e: ApiError) {
                webSocket.error(e.message ?: "请求失败")
                if (e.status == 401) { remove(webSocket); webSocket.close(4001, "unauthorized") }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = remove(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = remove(webSocket)
    }

    private inner class GroupListener(user: User) : Listener(user) {
        override fun onOpen(webSocket: WebSocket, response: Response) { group[webSocket] = GroupConn(user) }
        override fun remove(ws: WebSocket) { group.remove(ws) }

        override fun handle(ws: WebSocket, type: String, o: JsonObject) {
            val conn = group[ws] ?: return
            when (type) {
                "join" -> {
                    val region = o.str("region").trim()
                    if (srv.world.regionName(region) == null) { ws.error("地区不存在：$region"); return }
                    conn.region = region
                    ws.sendJson("type" to "joined", "region" to region, "online" to online(region))
                }
                "group_message" -> {
                    val region = o.str("region").trim().ifEmpty { conn.region ?: "" }
                    if (region.isEmpty() || region != conn.region) { ws.error("请先加入该地区的群聊"); return }
                    val msg = srv.store.addGroupMessage(user, region, o.str("content"), o.str("msgType").ifEmpty { "text" })
                    val frame = gson.toJson(mapOf("type" to "group_message") + msg.json())
                    group.forEach { (socket, member) ->
                        if (member.region == region && !srv.store.isBlocked(member.user, user)) socket.send(frame)
                    }
                }
                else -> ws.error("未知消息类型：$type")
            }
        }
    }

    private inner class ChatListener(user: User) : Listener(user) {
        override fun onOpen(webSocket: WebSocket, response: Response) { chat[webSocket] = user }
        override fun remove(ws: WebSocket) { chat.remove(ws) }

        override fun handle(ws: WebSocket, type: String, o: JsonObject) {
            when (type) {
                "message" -> srv.store.sendChat(user, o.str("to").trim(), o.str("content"), o.str("msgType").ifEmpty { "text" })
                "read" -> srv.store.markRead(user, o.str("peer").trim())
                else -> ws.error("未知消息类型：$type")
            }
        }
    }

    /** Pushes a stored private message to the recipient's open chat sockets (not to the sender). */
    fun pushChat(msg: ChatMsg) {
        val frame = gson.toJson(mapOf("type" to "message") + msg.json())
        chat.forEach { (socket, u) -> if (u.id == msg.to.id) socket.send(frame) }
    }
}
