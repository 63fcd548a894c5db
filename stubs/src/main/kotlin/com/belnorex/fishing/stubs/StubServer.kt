// A stand-in for the app's backend (not the real server), for the app's tests and its start
// command: HTTP and both WebSockets on one loopback port, with everything kept in memory while it
// runs. Start it with StubServer.start(port) or `main [port]`; the app's base is its baseUrl.
package com.belnorex.fishing.stubs

import com.google.gson.*
import java.net.InetAddress
import java.net.URLDecoder
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** An error answered as {"error": msg, "msg": msg} with the given HTTP status. */
class ApiError(val status: Int, message: String) : Exception(message)

/** Fails the request with an HTTP error status (the app's POST helper reads "error" from any status). */
fun fail(status: Int, msg: String): Nothing = throw ApiError(status, msg)

/** An error the app reads from a 200 body: its GET and PUT helpers read the body only on 200. */
fun appError(msg: String): Nothing = throw ApiError(200, msg)

val gson = GsonBuilder().disableHtmlEscaping().create()!!

fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
fun JsonObject.num(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
fun JsonObject.strList(key: String): List<String> =
    (get(key) as? JsonArray)?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.trim() }
        ?.filter { it.isNotEmpty() } ?: emptyList()

/** One HTTP request as the handlers see it. */
class Call(private val req: RecordedRequest) {
    val method = req.method ?: "GET"
    private val url = req.requestUrl ?: fail(400, "请求地址无效")
    val path: String = url.encodedPath
    val segments: List<String> = url.pathSegments
    val token: String? = req.getHeader("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifEmpty { null }

    fun header(name: String): String? = req.getHeader(name)
    fun q(name: String): String = url.queryParameter(name)?.trim() ?: ""
    fun qDouble(name: String): Double? = q(name).toDoubleOrNull()
    fun qInt(name: String, default: Int): Int = q(name).toIntOrNull() ?: default

    val bytes: ByteArray by lazy { req.body.readByteArray() }

    /** The JSON body: plain JSON, or the form field data=<json> that the app's postToServer sends. */
    val json: JsonObject by lazy {
        var text = String(bytes, Charsets.UTF_8).trim()
        if (header("Content-Type")?.contains("x-www-form-urlencoded") == true) {
            val data = text.split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == "data" }
                ?: fail(400, "缺少 data 参数")
            text = URLDecoder.decode(data.getOrElse(1) { "" }, "UTF-8")
        }
        if (text.isEmpty()) JsonObject() else try {
            JsonParser.parseString(text) as? JsonObject ?: fail(400, "请求体必须是 JSON 对象")
        } catch (e: com.google.gson.JsonParseException) { fail(400, "请求体不是有效的 JSON") }
    }
}

class StubServer private constructor(private val server: MockWebServer) {
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    internal val world = World(zone)
    internal val advisor = Advisor(world)
    internal val vision = Vision(world, advisor)
    internal val store = Store(this)
    internal val sockets = Sockets(this)

    fun shutdown() = server.shutdown()

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer keeps every request for takeRequest(); drop them so memory stays flat
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
            return try {
                val out = route(Call(request))
                out as? MockResponse ?: json(out)
            } catch (e: ApiError) {
                json(mapOf("error" to e.message, "msg" to e.message), e.status)
            } catch (e: Exception) {
                json(mapOf("error" to "服务器内部错误：$e", "msg" to "服务器内部错误"), 500)
            }
        }
    }

    private fun route(c: Call): Any {
        val s = c.segments
        // /api/community/post/{id} and /api/community/post/{id}/comment(s)
        if (s.size >= 4 && s[0] == "api" && s[1] == "community" && s[2] == "post" && s[3].toLongOrNull() != null) {
            val id = s[3].toLong()
            return when {
                s.size == 4 && c.method == "GET" -> store.postDetail(c, id)
                s.size == 5 && s[4] == "comment" && c.method == "POST" -> store.addComment(c, id)
                s.size == 5 && s[4] == "comments" && c.method == "GET" -> store.comments(id)
                else -> fail(404, "接口不存在")
            }
        }
        if (s.size >= 2 && s[0] == "storage") {
            return when (c.method) {
                "PUT" -> store.putObject(c)
                "GET" -> store.getObject(c)
                else -> fail(405, "不支持的方法")
            }
        }
        return when ("${c.method} ${c.path}") {
            "POST /api/auth/register" -> store.register(c)
            "POST /api/auth/login" -> store.login(c)
            "GET /api/auth/profile" -> store.profile(c)
            "PUT /api/auth/profile" -> store.updateProfile(c)
            "PUT /api/auth/password" -> store.changePassword(c)
            "POST /api/auth/delete" -> store.deleteAccount(c)

            "GET /api/weather" -> world.weather(c)
            "POST /api/weather" -> vision.analyze(c)
            "GET /api/tide" -> world.tide(c)
            "GET /api/reverse-geocode" -> world.reverseGeocode(c)
            "GET /api/geo/regeo" -> world.regeo(c)
            "GET /api/fishing-advice" -> advisor.fishingAdvice(c)
            "GET /api/ai-master/fish-methods" -> advisor.fishMethods(c)
            "GET /api/ai-master/advice" -> advisor.masterAdvice(c)
            "GET /api/timemachine" -> advisor.timeMachine(c)

            "GET /api/water-spots" -> world.waterSpots(c)
            "GET /api/spot-markers" -> world.spotMarkers(c, store.userSpotsSnapshot())
            "GET /api/spot-by-no" -> store.spotByNo(c)
            "POST /api/user-spots/create" -> store.createUserSpot(c)
            "POST /api/user-spots/delete" -> store.deleteUserSpot(c)
            "GET /api/user-spots/my" -> store.myUserSpots(c)
            "POST /api/feedback/submit" -> store.submitFeedback(c)
            "GET /api/feedback/summary" -> store.feedbackSummary(c)
            "POST /api/feedback/message" -> store.feedbackMessage(c)

            "GET /api/community/feed" -> store.feed(c)
            "GET /api/community/my-posts" -> store.myPosts(c)
            "POST /api/community/post" -> store.publish(c)
            "POST /api/community/post/like" -> store.toggleLike(c)
            "GET /api/upload-ticket" -> store.uploadTicket(c)
            "GET /api/image-url" -> store.imageUrl(c)

            "GET /api/chat/conversations" -> store.conversations(c)
            "GET /api/chat/messages" -> store.chatMessages(c)
            "POST /api/chat/send" -> store.sendChatHttp(c)
            "GET /api/chat/find-user" -> store.findUser(c)
            "POST /api/chat/block" -> store.block(c)
            "POST /api/chat/unblock" -> store.unblock(c)
            "GET /api/chat/blocks" -> store.blocks(c)
            "POST /api/report" -> store.report(c)

            "GET /api/groupchat/regions/provinces" -> world.provinces()
            "GET /api/groupchat/regions/cities" -> world.cities(c.q("province"))
            "GET /api/groupchat/regions/districts" -> world.districts(c.q("city"))
            "GET /api/groupchat/regions/by-location" -> world.regionByLocation(c)
            "GET /api/groupchat/messages" -> store.groupMessages(c)
            "GET /api/groupchat/online" -> mapOf("online" to sockets.online(c.q("region")))

            "GET /api/ws/groupchat" -> sockets.upgrade(c, group = true)
            "GET /api/ws/chat" -> sockets.upgrade(c, group = false)
            else -> fail(404, "接口不存在")
        }
    }

    companion object {
        /** The clock the stand-in's dates and hours use (the real backend answers in China time). */
        val zone: ZoneId = ZoneId.of(System.getProperty("belnorex.stubs.zone", "Asia/Shanghai"))
        private val mwsLogger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        fun json(body: Any?, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(if (body is JsonElement) body.toString() else gson.toJson(body))

        /** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0): StubServer {
            mwsLogger.level = Level.WARNING
            val mws = MockWebServer()
            val stub = StubServer(mws)
            mws.dispatcher = stub.Router()
            mws.start(InetAddress.getByName("127.0.0.1"), port)
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.firstOrNull()?.toIntOrNull() ?: 0)
            Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
            println(stub.baseUrl)
            System.out.flush()
            CountDownLatch(1).await()
        }
    }
}
