package com.belnorex.fishing.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun buildPhotoWeatherContext(): String {
    val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    val sb = StringBuilder()
    sb.appendLine("当前时间：${sdf.format(Date())}")
    sb.appendLine("当前位置：${LocationStore.effectiveCity}${LocationStore.effectiveDistrict}")
    // The weather line is left out when no cached weather exists.
    WeatherCache.data?.weather?.let { nw ->
        sb.appendLine("今日天气：${nw.condition}，${nw.temp}?C，湿度${nw.humidity}%，气压${nw.pressure}hPa，${nw.windDir}${nw.windLevel}级")
    }
    // Only the past days labelled "大前天", "前天" and "昨天" are kept, in forecast order. A missing
    // cache gives an empty list, so the heading is skipped.
    val historical = WeatherCache.data?.forecast?.filter { it.day in listOf("大前天","前天","昨天") } ?: emptyList()
    if (historical.isNotEmpty()) {
        sb.appendLine("近三天历史天气：")
        historical.forEach { d ->
            sb.appendLine("  ${d.day}：${d.desc}，${d.low}~${d.high}?C，湿度${d.humidity}%，气压${d.pressure}hPa")
        }
    }
    return sb.toString()
}

private fun httpGet(urlStr: String, timeoutMs: Int): String {
    val url = URL(urlStr)
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = timeoutMs
    conn.readTimeout = timeoutMs
    conn.requestMethod = "GET"
    return try {
        if (conn.responseCode == 200) {
            BufferedReader(InputStreamReader(conn.inputStream)).readText()
        } else {
            // errorStream can be null, and then the message carries only the status code.
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误(${conn.responseCode}): $err")
        }
    } finally {
        // The connection is released even when the status check throws.
        conn.disconnect()
    }
}

private fun httpGetWithToken(urlStr: String, timeoutMs: Int, token: String): String {
    val url = URL(urlStr)
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = timeoutMs
    conn.readTimeout = timeoutMs
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    return try {
        if (conn.responseCode == 200) {
            BufferedReader(InputStreamReader(conn.inputStream)).readText()
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误(${conn.responseCode}): $err")
        }
    } finally {
        conn.disconnect()
    }
}

private fun httpPostJson(path: String, body: JSONObject, token: String? = null): String {
    val url = URL("https://api.example" + path)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.connectTimeout = 10000
    conn.readTimeout = 15000
    conn.setRequestProperty("Content-Type", "application/json")
    // A null or empty token sends no Authorization header.
    if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
    conn.doOutput = true
    try {
        // toByteArray() encodes as UTF-8, matching the JSON content type.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        if (code == 200) {
            val text = conn.inputStream.bufferedReader().readText()
            // A 200 response can still carry an "error" field; a token means success
            try {
                val obj = JSONObject(text)
                // A 200 body with an "error" field fails only when it carries no "token", so a
                // successful login or register response always passes through.
                if (obj.has("error") && !obj.has("token")) {
                    throw Exception(obj.optString("error", "未知错误"))
                }
            } catch (e: Exception) {
                // Exceptions with a message propagate, including a JSON parse failure of the body.
                // Only an exception with a null message is dropped, and then the raw text is
                // returned.
                if (e.message != null) throw e
            }
            return text
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            // Prefer the server-provided error message when the body is JSON
            try {
                val errObj = JSONObject(err)
                if (errObj.has("error")) throw Exception(errObj.optString("error", "请求失败"))
            } catch (e: Exception) {
                // A server message equal to the "请求失败" fallback, or an exception with no message,
                // is replaced by the status code plus the raw error body.
                if (e.message != null && e.message != "请求失败") throw e
                throw Exception("请求失败($code): $err")
            }
            // This is reached only when the error body parses as JSON but has no "error" field.
            throw Exception("服务端错误($code): $err")
        }
    } finally {
        conn.disconnect()
    }
}

private fun httpPutJson(path: String, body: JSONObject, token: String? = null): String {
    val url = URL("https://api.example" + path)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "PUT"
    conn.connectTimeout = 10000
    conn.readTimeout = 15000
    conn.setRequestProperty("Content-Type", "application/json")
    if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
    conn.doOutput = true
    try {
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        if (code == 200) {
            return conn.inputStream.bufferedReader().readText()
        } else {
            val err = conn.errorStream?.bufferedReader()?.readText() ?: ""
            throw Exception("服务端错误($code): $err")
        }
    } finally {
        conn.disconnect()
    }
}

private fun parseAuthResult(json: String): AuthResult {
    val obj = JSONObject(json)
    // A missing "user" object yields a profile of empty strings with createdAt 0.
    val userJson = obj.optJSONObject("user") ?: JSONObject()
    return AuthResult(
        token = obj.optString("token", ""),
        user = UserProfile(
            id = userJson.optString("id", ""),
            phone = userJson.optString("phone", ""),
            nickname = userJson.optString("nickname", ""),
            avatar = userJson.optString("avatar", ""),
            createdAt = userJson.optLong("createdAt", 0L)
        )
    )
}

private fun parseProfile(json: String): UserProfile {
    val obj = JSONObject(json)
    return UserProfile(
        id = obj.optString("id", ""),
        phone = obj.optString("phone", ""),
        nickname = obj.optString("nickname", ""),
        avatar = obj.optString("avatar", ""),
        createdAt = obj.optLong("createdAt", 0L)
    )
}

/**
 * This runs on Dispatchers.IO because HttpURLConnection blocks the calling thread.
 */
suspend fun apiRegister(phone: String, password: String, nickname: String = ""): AuthResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
    body.put("phone", phone)
    body.put("password", password)
    // A blank nickname is left out of the request body entirely.
    if (nickname.isNotBlank()) body.put("nickname", nickname)
    parseAuthResult(httpPostJson("/api/auth/register", body))
}

suspend fun apiLogin(phone: String, password: String): AuthResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
    body.put("phone", phone)
    body.put("password", password)
    parseAuthResult(httpPostJson("/api/auth/login", body))
}
