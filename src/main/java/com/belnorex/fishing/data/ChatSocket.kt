/*
 * Keeps at most one private-chat WebSocket per process and hands every incoming frame to the
 * single onMessage handler. connect opens the socket for a token, and the listener sets connected
 * once the handshake finishes. send and sendRead write only while isConnected holds. A dropped
 * socket, close and a token change all clear ws, so the next connect builds a new OkHttpClient and
 * socket.
 */
package com.belnorex.fishing.data

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * 私聊 WebSocket（与 GroupChatSocket 同一服务）。
 * 协议：
 *   连接到 ws(s)://.../api/ws/chat，握手 header 带 Authorization Bearer token
 *   发：{"type":"message","to","content","msgType"}、{"type":"read","peer"}
 *   收：{"type":"message","id","from","fromNickname","fromAvatar","content","msgType","createdAt"}
 */
object ChatSocket {
    private val WS_BASE get() = SERVER_BASE.replaceFirst("http", "ws")
    private var client: OkHttpClient? = null
    private var ws: WebSocket? = null
    private var connectedToken: String? = null
    private var connected = false

    /** Every frame the server pushes, parsed; the open chat screen decides what to keep. */
    var onMessage: ((JSONObject) -> Unit)? = null

    fun connect(token: String) {
        // token 变化时先关闭旧连接
        if (connectedToken != null && connectedToken != token) close()
        // A socket whose handshake is still pending also counts, so a second call with the same
        // token before onOpen does nothing.
        if (ws != null) return  // 已有连接，复用
        val c = OkHttpClient()
        client = c
        connectedToken = token
        val req = Request.Builder()
            .url("$WS_BASE/api/ws/chat")
            .addHeader("Authorization", "Bearer $token")
            .build()
        ws = c.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
            }
            // This runs on an OkHttp thread. Frames that are not JSON, and exceptions thrown by
            // the handler, are dropped silently.
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    onMessage?.invoke(JSONObject(text))
                } catch (_: Exception) {}
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)
        })
    }

    /** A socket that has been replaced (token change, close then connect) leaves the new one alone. */
    private fun dropped(webSocket: WebSocket) {
        if (ws !== webSocket) return
        connected = false
        ws = null
    }

    fun isConnected(): Boolean = connected && ws != null

    fun send(peerId: String, content: String, msgType: String = "text") {
        // Nothing is queued: before onOpen or after a drop, the message is discarded and the
        // caller gets no signal.
        if (!isConnected()) return
        ws?.send(JSONObject().apply {
            put("type", "message"); put("to", peerId); put("content", content); put("msgType", msgType)
        }.toString())
    }

    fun sendRead(peerId: String) {
        if (!isConnected()) return
        ws?.send(JSONObject().apply { put("type", "read"); put("peer", peerId) }.toString())
    }

    fun close() {
        try {
            ws?.close(1000, null)
        } catch (_: Exception) {}
        ws = null
        connected = false
        connectedToken = null
        // This stops the client's dispatcher threads. ws is already null by now, so dropped
        // ignores the closing socket's late onClosed.
        client?.dispatcher?.executorService?.shutdown()
        client = null
    }
}
