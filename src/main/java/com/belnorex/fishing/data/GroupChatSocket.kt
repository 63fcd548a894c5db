/*
 * Keeps one process-wide WebSocket to the server's group chat endpoint, authenticated with a
 * bearer token, and turns incoming JSON frames into callbacks. connect opens the socket and
 * installs a listener whose open, message, failure and close handlers update the shared flags.
 * Failures and closes not started by close go to scheduleReconnect, which retries with growing
 * delays on a main-thread coroutine scope. join and sendMessage only send once the socket has
 * opened. close marks the shutdown as user-initiated, cancels any pending retry and clears token,
 * region and client, so the next connect starts fresh.
 */
package com.belnorex.fishing.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * 群聊 WebSocket。
 * 协议：
 *   连接到 wss://.../api/ws/groupchat，握手 header 带 Authorization Bearer token
 *   客户端切换城市时发 join 订阅新城市
 */
object GroupChatSocket {
    /**
     * Replaces only the first "http", so an https base becomes wss and an http base becomes ws.
     */
    private val WS_BASE get() = SERVER_BASE.replaceFirst("http", "ws")
    private var client: OkHttpClient? = null
    private var ws: WebSocket? = null
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var reconnectJob: Job? = null
    /**
     * Index into the backoff table in scheduleReconnect; reset to zero on each successful open.
     */
    private var reconnectAttempts = 0
    private var connectedToken: String? = null
    private var connected = false
    /**
     * Set by close so that onClosed and scheduleReconnect do not reopen the connection.
     */
    private var userClosed = false

    var onGroupMessage: ((GroupMessage) -> Unit)? = null
    var onJoined: ((String, Int) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    /** WebSocket 真正就绪 */
    var onConnected: (() -> Unit)? = null
    /** 当前订阅的城市 */
    var currentRegion: String? = null

    fun connect(token: String) {
        // token 变化时先关闭旧连接，让新 token 生效
        if (connectedToken != null && connectedToken != token) close()
        // ws is assigned before onOpen fires, so this also returns while a handshake is still in
        // progress.
        if (ws != null) return  // 已有连接，复用
        userClosed = false
        try {
            val c = OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
            client = c
            connectedToken = token
            val req = Request.Builder()
                .url("$WS_BASE/api/ws/groupchat")
                .addHeader("Authorization", "Bearer $token")
                .build()
            // OkHttp runs these listener callbacks on its own threads, so the public callbacks are
            // invoked off the main thread.
            ws = c.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    connected = true
                    reconnectAttempts = 0
                    onConnected?.invoke()
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        val obj = JSONObject(text)
                        // Unknown types are ignored, and malformed JSON is swallowed by the catch
                        // below.
                        when (obj.optString("type", "")) {
                            "group_message" -> {
                                onGroupMessage?.invoke(GroupMessage(
                                    id = obj.optLong("id"),
                                    region = obj.optString("region", ""),
                                    userId = obj.optString("userId", ""),
                                    nickname = obj.optString("nickname", ""),
                                    avatar = obj.optString("avatar", ""),
                                    content = obj.optString("content", ""),
                                    msgType = obj.optString("msgType", "text"),
                                    createdAt = obj.optLong("createdAt")
                                ))
                            }
                            "joined" -> {
                                val r = obj.optString("region", "")
                                val o = obj.optInt("online", 0)
                                // currentRegion follows the server's confirmation, not the region
                                // passed to join.
                                currentRegion = r
                                onJoined?.invoke(r, o)
                            }
                            "error" -> onError?.invoke(obj.optString("message", "未知错误"))
                        }
                    } catch (_: Exception) {}
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A socket that has been replaced (token change, close then connect) leaves the
                    // new one alone.
                    if (ws !== webSocket) return
                    connected = false
                    ws = null
                    scheduleReconnect()
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (ws !== webSocket) return
                    connected = false
                    ws = null
                    if (!userClosed) scheduleReconnect()
                }
            })
        } catch (_: Exception) {
            // A retry only happens if connectedToken was already set when the exception occurred;
            // otherwise scheduleReconnect returns at once.
            ws = null
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        if (userClosed || connectedToken == null) return
        // Gives up after ten attempts; the counter only resets in onOpen.
        if (reconnectAttempts >= 10) return
        reconnectJob?.cancel()
        val delaysMs = longArrayOf(2000, 4000, 8000, 16000, 30000)
        // Attempts 0 to 4 wait 2s, 4s, 8s, 16s and 30s; attempts 5 to 9 all reuse the last entry,
        // 30s.
        val delay = delaysMs[reconnectAttempts.coerceAtMost(delaysMs.size - 1)]
        reconnectAttempts++
        reconnectJob = scope.launch {
            kotlinx.coroutines.delay(delay)
            // The token is read when the delay ends, so a close during the wait clears it and ends
            // the retry.
            val token = connectedToken ?: return@launch
            // Skips the retry if another connect has already installed a socket.
            if (ws == null) connect(token)
        }
    }

    /** WebSocket 是否已真正连上 */
    fun isConnected(): Boolean = connected && ws != null

    /** 切换城市订阅 */
    fun join(region: String) {
        // Requests made before onOpen are dropped rather than queued.
        if (!isConnected()) return
        val req = JSONObject().apply {
            put("type", "join"); put("region", region)
        }
        try {
            ws?.send(req.toString())
        } catch (_: Exception) {}
    }

    /** 发送群聊消息（需 WS 已连接） */
    fun sendMessage(region: String, content: String, msgType: String = "text") {
        if (!isConnected()) return
        val req = JSONObject().apply {
            put("type", "group_message")
            put("region", region)
            put("content", content)
            put("msgType", msgType)
        }
        try {
            ws?.send(req.toString())
        } catch (_: Exception) {}
    }

    /** 关闭连接并停止重连，下次 connect 重新建立连接 */
    fun close() {
        // Set first so that scheduleReconnect refuses to run during teardown.
        userClosed = true
        reconnectJob?.cancel()
        try {
            ws?.close(1000, null)
        } catch (_: Exception) {}
        ws = null
        connected = false
        connectedToken = null
        currentRegion = null
        try {
            // Stops this client's dispatcher threads; a new client is built on the next connect.
            client?.dispatcher?.executorService?.shutdown()
        } catch (_: Exception) {}
        client = null
    }
}
