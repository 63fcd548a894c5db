// Part of the stand-in for the app's backend (tests and the start command): users, tokens, posts,
// chats, blocks, reports, user spots, feedback and the object storage, all kept in memory.
package com.belnorex.fishing.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class User(val id: String, val phone: String, var hash: String, val salt: String, var nickname: String,
           var avatar: String, val createdAt: Long) {
    fun profile() = mapOf("id" to id, "phone" to phone, "nickname" to nickname, "avatar" to avatar, "createdAt" to createdAt)
}
class Comment(val id: Long, val user: User, val content: String, val createdAt: Long)
class Post(val id: Long, val author: User, val content: String, val images: List<String>, val createdAt: Long) {
    var lastReplyTime = createdAt
    val likes = LinkedHashSet<String>()
    val comments = ArrayList<Comment>()
}
class ChatMsg(val id: Long, val from: User, val to: User, val content: String, val msgType: String, val createdAt: Long) {
    var read = false
    fun json() = mapOf("id" to id, "from" to from.id, "fromNickname" to from.nickname, "fromAvatar" to from.avatar,
        "content" to content, "msgType" to msgType, "createdAt" to createdAt)
}
class GroupMsg(val id: Long, val region: String, val user: User, val content: String, val msgType: String, val createdAt: Long) {
    fun json() = mapOf("id" to id, "region" to region, "userId" to user.id, "nickname" to user.nickname,
        "avatar" to user.avatar, "content" to content, "msgType" to msgType, "createdAt" to createdAt)
}
class UserSpot(val no: String, val owner: String, val lat: Double, val lng: Double, val direction: String,
               val method: String, val province: String, val fish: List<String>, val createdAt: Long)
class SpotFeedback(var action: String = "", val dims: MutableMap<String, String> = LinkedHashMap())
class StoredObject(val bytes: ByteArray, val contentType: String)

/** All state; every public method takes the one lock (@Synchronized), pushes to sockets happen after. */
class Store(private val srv: StubServer) {
    private val ids = AtomicLong(1000)
    private val users = LinkedHashMap<String, User>()
    private val byPhone = HashMap<String, User>()
    private val deletedPhones = HashSet<String>()
    private val tokens = HashMap<String, User>()
    private val posts = LinkedHashMap<Long, Post>()
    private val chats = ArrayList<ChatMsg>()
    private val groupMsgs = ArrayList<GroupMsg>()
    private val blocked = HashMap<String, LinkedHashSet<String>>() // user id -> ids they blocked
    private val reports = ArrayList<com.google.gson.JsonObject>()
    private val feedbackMessages = ArrayList<Pair<String, String>>()
    private val userSpots = LinkedHashMap<String, UserSpot>()
    private val spotFeedback = HashMap<String, HashMap<String, SpotFeedback>>() // spot no -> user id -> feedback
    private val objects = HashMap<String, StoredObject>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val random = SecureRandom()

    private fun now() = System.currentTimeMillis()
    private fun nextId() = ids.incrementAndGet()
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun ok() = mapOf("ok" to true)

    // ---- accounts ----

    @Synchronized fun user(c: Call): User = userOrNull(c) ?: fail(401, "未登录或登录已过期")
    @Synchronized fun userOrNull(c: Call): User? = c.token?.let { tokens[it] }
    @Synchronized fun isLive(u: User) = users[u.id] === u
    @Synchronized fun isBlocked(by: User, who: User) = blocked[by.id]?.contains(who.id) == true

    private fun issue(u: User): Any {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = u
        return mapOf("token" to token, "user" to u.profile())
    }

    @Synchronized fun register(c: Call): Any {
        val phone = c.json.str("phone").trim()
        val password = c.json.str("password")
        if (!Regex("1\\d{10}").matches(phone)) fail(400, "手机号格式不正确")
        if (password.length < 6) fail(400, "密码至少6位")
        if (phone in byPhone) fail(409, "该手机号已注册")
        val nickname = c.json.str("nickname").trim().ifEmpty { "钓友" + phone.takeLast(4) }
        if (nickname.length > 20) fail(400, "昵称不能超过20个字")
        val salt = UUID.randomUUID().toString()
        val u = User(nextId().toString(), phone, sha256(salt + password), salt, nickname, "", now())
        users[u.id] = u; byPhone[phone] = u; deletedPhones -= phone
        return issue(u)
    }

    @Synchronized fun login(c: Call): Any {
        val phone = c.json.str("phone").trim()
        val u = byPhone[phone]
        if (u == null && phone in deletedPhones) fail(403, "该账号已注销")
        if (u == null || u.hash != sha256(u.salt + c.json.str("password"))) fail(401, "手机号或密码错误")
        return issue(u)
    }

    @Synchronized fun profile(c: Call) = user(c).profile()

    @Synchronized fun updateProfile(c: Call): Any {
        val u = user(c)
        if (c.json.has("nickname")) {
            val n = c.json.str("nickname").trim()
            if (n.isEmpty()) fail(400, "昵称不能为空")
            if (n.length > 20) fail(400, "昵称不能超过20个字")
            u.nickname = n
        }
        if (c.json.has("avatar")) {
            val key = c.json.str("avatar").trim()
            if (key.isNotEmpty() && key !in objects) fail(400, "头像图片未上传")
            u.avatar = key
        }
        return u.profile()
    }

    @Synchronized fun changePassword(c: Call): Any {
        val u = user(c)
        if (u.hash != sha256(u.salt + c.json.str("oldPassword"))) appError("原密码错误")
        val newPassword = c.json.str("newPassword")
        if (newPassword.length < 6) appError("新密码至少6位")
        u.hash = sha256(u.salt + newPassword)
        return ok()
    }

    @Synchronized fun deleteAccount(c: Call): Any {
        val u = user(c)
        users.remove(u.id); byPhone.remove(u.phone); deletedPhones += u.phone
        tokens.values.removeAll { it === u }
        userSpots.values.removeAll { it.owner == u.id }
        return ok()
    }

    // ---- object storage: presigned PUT and GET URLs on this server ----

    private fun sign(method: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return mac.doFinal("$method:$key".toByteArray()).take(16).joinToString("") { "%02x".format(it) }
    }
    private fun objectUrl(method: String, key: String) = "${srv.baseUrl}/storage/$key?sig=${sign(method, key)}"
    private fun storageKey(c: Call) = c.segments.drop(1).joinToString("/")

    @Synchronized fun uploadTicket(c: Call): Any {
        val u = user(c)
        val ext = c.q("ext").lowercase().removePrefix(".").ifEmpty { "jpg" }
        if (ext !in setOf("jpg", "jpeg", "png", "webp")) appError("不支持的图片格式：$ext")
        val key = "img/${u.id}/${UUID.randomUUID().toString().replace("-", "").take(16)}.$ext"
        return mapOf("key" to key, "putUrl" to objectUrl("PUT", key))
    }

    @Synchronized fun putObject(c: Call): Any {
        val key = storageKey(c)
        if (c.q("sig") != sign("PUT", key)) fail(403, "上传地址无效")
        if (c.bytes.isEmpty()) fail(400, "上传内容为空")
        if (c.bytes.size > 10 shl 20) fail(413, "图片不能超过10MB")
        val type = c.header("Content-Type")?.takeIf { it.startsWith("image/") } ?: when (key.substringAfterLast('.')) {
            "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg"
        }
        objects[key] = StoredObject(c.bytes, type)
        return MockResponse().setResponseCode(200).setHeader("ETag", "\"${sha256(key).take(16)}\"")
    }

    @Synchronized fun getObject(c: Call): Any {
        val key = storageKey(c)
        if (c.q("sig") != sign("GET", key)) fail(403, "签名无效")
        val o = objects[key] ?: fail(404, "图片不存在")
        return MockResponse().setHeader("Content-Type", o.contentType).setBody(Buffer().write(o.bytes))
    }

    @Synchronized fun imageUrl(c: Call): Any {
        val key = c.q("key")
        if (key !in objects) appError("图片不存在")
        return mapOf("url" to objectUrl("GET", key))
    }

    // ---- community ----

    private fun Post.json(viewer: User?) = mapOf("id" to id, "content" to content, "images" to images,
        "likesCount" to likes.size, "commentsCount" to comments.size, "nickname" to author.nickname,
        "authorAvatar" to author.avatar, "authorId" to author.id, "createdAt" to createdAt,
        "lastReplyTime" to lastReplyTime, "myLiked" to (viewer != null && viewer.id in likes), "ipLocation" to IP_LOCATION)

    private fun page(c: Call, list: List<Post>, viewer: User?): Any {
        val size = c.qInt("size", 20).coerceIn(1, 50)
        val page = c.qInt("page", 1).coerceAtLeast(1)
        val sorted = list.sortedWith(compareByDescending<Post> { it.lastReplyTime }.thenByDescending { it.id })
        return mapOf("posts" to sorted.drop((page - 1) * size).take(size).map { it.json(viewer) })
    }

    @Synchronized fun feed(c: Call): Any {
        val viewer = userOrNull(c)
        return page(c, posts.values.filter { viewer == null || !isBlocked(viewer, it.author) }, viewer)
    }

    @Synchronized fun myPosts(c: Call): Any {
        val u = user(c)
        return page(c, posts.values.filter { it.author === u }, u)
    }

    @Synchronized fun publish(c: Call): Any {
        val u = user(c)
        val content = c.json.str("content").trim()
        val images = c.json.strList("images")
        if (content.isEmpty() && images.isEmpty()) fail(400, "内容不能为空")
        if (content.length > 2000) fail(400, "内容不能超过2000字")
        if (images.size > 9) fail(400, "最多上传9张图片")
        images.firstOrNull { it !in objects }?.let { fail(400, "图片未上传：$it") }
        val p = Post(nextId(), u, content, images, now())
        posts[p.id] = p
        return p.json(u)
    }

    @Synchronized fun postDetail(c: Call, id: Long): Any = posts[id]?.json(userOrNull(c)) ?: fail(404, "帖子不存在")

    @Synchronized fun toggleLike(c: Call): Any {
        val u = user(c)
        val p = posts[c.json.num("postId")?.toLong()] ?: fail(404, "帖子不存在")
        val liked = if (u.id in p.likes) { p.likes.remove(u.id); false } else { p.likes.add(u.id); true }
        return mapOf("liked" to liked, "likesCount" to p.likes.size)
    }

    @Synchronized fun addComment(c: Call, id: Long): Any {
        val u = user(c)
        val p = posts[id] ?: fail(404, "帖子不存在")
        val content = c.json.str("content").trim()
        if (content.isEmpty()) fail(400, "评论内容不能为空")
        if (content.length > 500) fail(400, "评论不能超过500字")
        val cm = Comment(nextId(), u, content, now())
        p.comments += cm
        p.lastReplyTime = cm.createdAt
        return ok()
    }

    @Synchronized fun comments(id: Long): Any = (posts[id] ?: fail(404, "帖子不存在")).comments.map {
        mapOf("id" to it.id, "userId" to it.user.id, "nickname" to it.user.nickname, "authorAvatar" to it.user.avatar,
            "content" to it.content, "createdAt" to it.createdAt, "ipLocation" to IP_LOCATION)
    }

    // ---- private chat ----

    /** Stores a private message (HTTP send and the chat socket alike) and pushes it to the recipient. */
    fun sendChat(from: User, to: String, content: String, msgType: String): ChatMsg {
        val msg = synchronized(this) {
            if (!isLive(from)) fail(401, "未登录或登录已过期")
            if (to.isEmpty()) fail(400, "缺少接收人")
            if (to == from.id) fail(400, "不能给自己发消息")
            val peer = users[to] ?: fail(404, "用户不存在")
            checkContent(content, msgType)
            if (isBlocked(from, peer)) fail(403, "你已将对方拉黑，请先解除拉黑")
            if (isBlocked(peer, from)) fail(403, "对方已拒收你的消息")
            ChatMsg(nextId(), from, peer, content.trim(), msgType, now()).also { chats += it }
        }
        srv.sockets.pushChat(msg)
        return msg
    }

    private fun checkContent(content: String, msgType: String) {
        if (msgType !in setOf("text", "image")) fail(400, "不支持的消息类型：$msgType")
        if (content.isBlank()) fail(400, "消息内容不能为空")
        if (content.length > 1000) fail(400, "消息不能超过1000字")
        if (msgType == "image" && content.trim() !in objects) fail(400, "图片未上传")
    }

    fun sendChatHttp(c: Call): Any {
        val msg = sendChat(user(c), c.json.str("to").trim(), c.json.str("content"), c.json.str("msgType").ifEmpty { "text" })
        return mapOf("id" to msg.id)
    }

    @Synchronized fun markRead(u: User, peer: String) {
        chats.filter { it.to === u && it.from.id == peer }.forEach { it.read = true }
    }

    @Synchronized fun chatMessages(c: Call): Any {
        val u = user(c)
        val peer = c.q("peer")
        val page = c.qInt("page", 1).coerceAtLeast(1)
        val all = chats.filter { (it.from === u && it.to.id == peer) || (it.to === u && it.from.id == peer) }
        if (page == 1) markRead(u, peer)
        // page 1 = the newest 20, each page oldest first
        val end = (all.size - (page - 1) * 20).coerceAtLeast(0)
        return all.subList((end - 20).coerceAtLeast(0), end).map { it.json() }
    }

    @Synchronized fun conversations(c: Call): Any {
        val u = user(c)
        return chats.filter { it.from === u || it.to === u }.groupBy { if (it.from === u) it.to else it.from }
            .map { (peer, msgs) ->
                val last = msgs.last()
                mapOf("peerId" to peer.id, "peerNickname" to peer.nickname, "peerAvatar" to peer.avatar,
                    "lastContent" to last.content, "lastMsgType" to last.msgType, "lastFromMe" to (last.from === u),
                    "lastTime" to last.createdAt, "unread" to msgs.count { it.to === u && !it.read })
            }.sortedByDescending { it["lastTime"] as Long }
    }

    @Synchronized fun findUser(c: Call): Any {
        user(c)
        val phone = c.q("phone")
        if (phone.isEmpty()) appError("请输入手机号")
        val u = byPhone[phone] ?: appError("未找到该手机号对应的用户")
        return mapOf("userId" to u.id, "nickname" to u.nickname)
    }

    @Synchronized fun block(c: Call): Any {
        val u = user(c)
        val id = c.json.str("userId").trim()
        if (id == u.id) fail(400, "不能拉黑自己")
        if (id !in users) fail(404, "用户不存在")
        blocked.getOrPut(u.id) { LinkedHashSet() } += id
        return ok()
    }

    @Synchronized fun unblock(c: Call): Any {
        blocked[user(c).id]?.remove(c.json.str("userId").trim())
        return ok()
    }

    @Synchronized fun blocks(c: Call): Any = (blocked[user(c).id] ?: emptySet<String>()).map {
        mapOf("userId" to it, "nickname" to (users[it]?.nickname ?: "已注销用户"))
    }

    @Synchronized fun report(c: Call): Any {
        val u = user(c)
        val type = c.json.str("targetType").trim()
        val target = c.json.str("targetId").trim()
        if (type !in setOf("post", "comment", "chat_message", "group_message", "user", "spot")) fail(400, "举报类型无效")
        if (target.isEmpty()) fail(400, "缺少举报对象")
        reports += c.json.deepCopy().apply { addProperty("by", u.id); addProperty("createdAt", now()) }
        return ok()
    }

    // ---- group chat ----

    /** Stores a group message sent over the group socket; the socket broadcasts it. */
    @Synchronized fun addGroupMessage(u: User, region: String, content: String, msgType: String): GroupMsg {
        if (!isLive(u)) fail(401, "未登录或登录已过期")
        checkContent(content, msgType)
        return GroupMsg(nextId(), region, u, content.trim(), msgType, now()).also { groupMsgs += it }
    }

    @Synchronized fun groupMessages(c: Call): Any {
        val u = user(c)
        val region = c.q("region")
        if (region.isEmpty()) fail(400, "缺少地区")
        val before = c.q("beforeId").toLongOrNull() ?: Long.MAX_VALUE
        val limit = c.qInt("limit", 50).coerceIn(1, 100)
        return groupMsgs.filter { it.region == region && it.id < before && !isBlocked(u, it.user) }
            .takeLast(limit).map { it.json() }
    }

    // ---- user spots and spot feedback ----

    @Synchronized fun userSpotsSnapshot() = userSpots.values.toList()

    @Synchronized fun createUserSpot(c: Call): Any {
        val u = user(c)
        val lat = c.json.num("lat"); val lng = c.json.num("lng")
        if (lat == null || lng == null || kotlin.math.abs(lat) > 90 || kotlin.math.abs(lng) > 180 || (lat == 0.0 && lng == 0.0))
            fail(400, "坐标无效")
        val no = "U%06d".format(++spotSeq)
        userSpots[no] = UserSpot(no, u.id, lat, lng, c.json.str("direction").trim(), c.json.str("method").trim(),
            c.json.str("province").trim(), c.json.strList("fish"), now())
        return mapOf("no" to no)
    }
    private var spotSeq = 0

    @Synchronized fun deleteUserSpot(c: Call): Any {
        val u = user(c)
        val spot = userSpots[c.json.str("no").trim()] ?: fail(404, "钓点不存在")
        if (spot.owner != u.id) fail(403, "只能删除自己发布的钓点")
        userSpots.remove(spot.no)
        return ok()
    }

    @Synchronized fun myUserSpots(c: Call): Any {
        val u = user(c)
        val mine = userSpots.values.filter { it.owner == u.id }.sortedByDescending { it.createdAt }
        fun likes(no: String) = spotFeedback[no]?.values?.count { it.action == "like" }?.toLong() ?: 0L
        return mapOf("total" to mine.size, "totalLikes" to mine.sumOf { likes(it.no) }, "spots" to mine.map {
            mapOf("no" to it.no, "lat" to it.lat, "lng" to it.lng, "direction" to it.direction, "method" to it.method,
                "fish" to it.fish, "province" to it.province, "createdAt" to it.createdAt, "likes" to likes(it.no))
        })
    }

    @Synchronized fun spotByNo(c: Call): Any {
        val no = c.q("no")
        val spot = srv.world.structureSpot(no) ?: userSpots[no.uppercase()]?.let {
            mapOf("type" to "user", "lat" to it.lat, "lng" to it.lng, "name" to "钓友钓点${it.no}", "province" to it.province, "no" to it.no)
        }
        return if (spot == null) mapOf("found" to false, "error" to "钓点编号不存在") else mapOf("found" to true, "spot" to spot)
    }

    private fun spotExists(no: String) = srv.world.structureSpot(no) != null || no in userSpots

    private fun summary(no: String, viewer: User?): Any {
        val all = spotFeedback[no] ?: emptyMap<String, SpotFeedback>()
        val mine = viewer?.let { all[it.id] }
        val dims = all.values.flatMap { it.dims.entries }.groupingBy { it.key to it.value }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { mapOf("dimension" to it.key.first, "status" to it.key.second, "count" to it.value.toLong()) }
        return mapOf("likes" to all.values.count { it.action == "like" }.toLong(),
            "dislikes" to all.values.count { it.action == "dislike" }.toLong(),
            "myFeedbacked" to (mine != null), "myAction" to (mine?.action ?: ""), "dimensions" to dims)
    }

    @Synchronized fun submitFeedback(c: Call): Any {
        val u = user(c)
        val no = c.json.str("no").trim()
        val action = c.json.str("action").trim()
        val dimension = c.json.str("dimension").trim()
        val status = c.json.str("status").trim()
        if (no.isEmpty()) fail(400, "缺少钓点编号")
        if (!spotExists(no)) fail(404, "钓点不存在")
        if (action.isNotEmpty() && action !in setOf("like", "dislike")) fail(400, "不支持的反馈动作：$action")
        if (dimension.isNotEmpty() && status.isEmpty()) fail(400, "缺少状态")
        if (action.isEmpty() && dimension.isEmpty()) fail(400, "反馈内容为空")
        val fb = spotFeedback.getOrPut(no) { HashMap() }.getOrPut(u.id) { SpotFeedback() }
        if (action.isNotEmpty()) fb.action = action
        if (dimension.isNotEmpty()) fb.dims[dimension] = status
        return summary(no, u)
    }

    @Synchronized fun feedbackSummary(c: Call): Any {
        val no = c.q("no")
        if (no.isEmpty()) appError("缺少钓点编号")
        return summary(no, userOrNull(c))
    }

    @Synchronized fun feedbackMessage(c: Call): Any {
        val u = user(c)
        val content = c.json.str("content").trim()
        if (content.isEmpty()) fail(400, "反馈内容不能为空")
        if (content.length > 1000) fail(400, "反馈内容不能超过1000字")
        feedbackMessages += u.id to content
        return ok()
    }

    companion object {
        /** The real server looks the client's IP up; every client of the stand-in is on loopback. */
        const val IP_LOCATION = "本地"
    }
}
