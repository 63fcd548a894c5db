/*
 * Obtains a one-shot device position and a place name for it, and publishes both into
 * LocationStore. init stores the LocationManager and a one-time callback; startLocation requests a
 * single update from each usable provider and arms a 15-second timeout. The first fix reaching
 * onLocationChanged stops all requests and calls the server's reverse-geocoding proxy, with an
 * 8-second fallback. handleLocationResult normalizes the names, stores them with initialized set
 * to true, then notifies and clears the init callback and the listeners, so callers must register
 * again for a later attempt.
 */
package com.belnorex.fishing.data

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A getter, so SERVER_BASE is read each time a request URL is built rather than once.
 */
private val GEO_PROXY get() = "$SERVER_BASE/api/geo/regeo"

object LocationHelper : LocationListener {

    private var locationManager: LocationManager? = null
    private var onResult: ((Boolean) -> Unit)? = null
    /**
     * Callbacks added through addListener; the list is cleared after each success or failure
     * report.
     */
    private val listeners = mutableListOf<(Boolean) -> Unit>()
    private var timeoutJob: Job? = null

    /**
     * Calls the new callback at once with true when a location with non-zero coordinates is
     * already stored; the callback is still added to the list, so it is called again at the next
     * completion unless it is removed first.
     */
    fun addListener(callback: (Boolean) -> Unit) {
        listeners.add(callback)
        if (LocationStore.initialized && LocationStore.lat != 0.0 && LocationStore.lng != 0.0) {
            callback(true)
        }
    }

    fun removeListener(callback: (Boolean) -> Unit) {
        listeners.remove(callback)
    }

    /**
     * Must run before startLocation: without it locationManager is null, every request is skipped
     * by the safe calls, and only the timeout can end the attempt.
     */
    fun init(context: Context, callback: ((Boolean) -> Unit)? = null) {
        this.onResult = callback
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    fun startLocation() {
        timeoutJob?.cancel()
        // The timeout acts only if LocationStore.initialized is still false after 15 seconds;
        // nothing here resets that flag, so after an earlier completed attempt this job changes
        // nothing.
        timeoutJob = CoroutineScope(Dispatchers.Main).launch {
            delay(15000)
            if (!LocationStore.initialized) {
                Log.e("LocationHelper", "定位超时")
                LocationStore.initialized = true
                LocationStore.error = "定位超时，请打开定位权限"
                onResult?.invoke(false)
                listeners.forEach { it(false) }
                onResult = null
                listeners.clear()
                stopLocation()
            }
        }
        
        try {
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_FINE  // 高精度
                isAltitudeRequired = false
                isBearingRequired = false
                isSpeedRequired = false
                powerRequirement = Criteria.POWER_HIGH  // 高功耗
            }
            
            // With enabledOnly true this returns only enabled providers that meet the
            // fine-accuracy criteria; each gets a single-update request, and the first to answer
            // wins because onLocationChanged removes the rest.
            val providers = locationManager?.getProviders(criteria, true)
            Log.d("LocationHelper", "可用定位提供者: $providers")
            
            // With no matching provider the GPS and network providers are asked directly; a
            // SecurityException here, such as a missing permission, ends the attempt at once with
            // false.
            if (providers.isNullOrEmpty()) {
                // 如果没有可用的定位提供者，使用默认方式
                try {
                    locationManager?.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
                    locationManager?.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null)
                } catch (se: SecurityException) {
                    Log.e("LocationHelper", "请求定位失败: ${se.message}")
                    LocationStore.error = "定位超时，请打开定位权限"
                    LocationStore.initialized = true
                    onResult?.invoke(false)
                    listeners.forEach { it(false) }
                    onResult = null
                    listeners.clear()
                }
            } else {
                for (provider in providers) {
                    try {
                        locationManager?.requestSingleUpdate(provider, this, null)
                        Log.d("LocationHelper", "已请求 $provider 定位")
                    } catch (se: SecurityException) {
                        // A failure for one provider is only logged so the others can still
                        // answer; if every request fails, the timeout reports false.
                        Log.e("LocationHelper", "请求 $provider 定位失败: ${se.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("LocationHelper", "启动定位异常: ${e.message}")
            LocationStore.error = "定位初始化失败"
            LocationStore.initialized = true
            onResult?.invoke(false)
            listeners.forEach { it(false) }
            onResult = null
            listeners.clear()
        }
    }

    fun stopLocation() {
        timeoutJob?.cancel()
        try {
            locationManager?.removeUpdates(this)
        } catch (e: Exception) { }
    }

    fun destroy() {
        stopLocation()
        locationManager = null
    }

    /**
     * Stops all outstanding requests first, so later fixes from other providers are not processed
     * again.
     */
    override fun onLocationChanged(location: Location) {
        timeoutJob?.cancel()
        stopLocation()
        
        val lat = location.latitude
        val lng = location.longitude
        
        val provider = location.provider
        
        // 检查是否为模拟定位
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            location.isFromMockProvider
        }
        
        Log.d("LocationHelper", "定位成功: provider=$provider, lat=$lat, lng=$lng, isMock=$isMock")
        
        var isCompleted = false
        // If the proxy has not answered within 8 seconds the coordinates are stored with blank
        // names, so the position is usable before the 10-second connection timeouts in
        // callAmapRegeoApi run out.
        val apiTimeoutJob = CoroutineScope(Dispatchers.Main).launch {
            delay(8000)
            if (!isCompleted) {
                Log.e("LocationHelper", "高德 Web API 超时")
                handleLocationResult("", "", lat, lng, "", "")
            }
        }
        
        // The callback hands over city, district, address, province in that order, which is
        // rearranged here into handleLocationResult's parameters.
        callAmapRegeoApi(lat, lng) { city, district, address, province ->
            apiTimeoutJob.cancel()
            isCompleted = true
            handleLocationResult(city, district, lat, lng, address, province)
        }
    }

    private fun handleLocationResult(
        apiCity: String,
        apiDistrict: String,
        lat: Double,
        lng: Double,
        address: String,
        apiProvince: String
    ) {
        val city = normalizeCity(apiCity)
        val district = normalizeDistrict(apiDistrict)
        val province = normalizeProvince(apiProvince)
        
        Log.d("LocationHelper", "原始: 城市=$apiCity, 区=$apiDistrict, 省=$apiProvince")
        Log.d("LocationHelper", "标准化: 城市=$city, 区=$district, 省=$province")
        
        LocationStore.city = city
        LocationStore.district = district
        LocationStore.province = province
        LocationStore.lat = lat
        LocationStore.lng = lng
        LocationStore.address = address
        // A blank city still counts as success: error carries a note, true is reported, and the
        // coordinates are left for the server to resolve.
        LocationStore.error = if (city.isBlank()) "无法获取城市名，将由服务器自动解析" else null
        LocationStore.initialized = true
        
        Log.d("LocationHelper", "定位完成: 城市=$city, 区=$district, lat=$lat, lng=$lng, 地址=$address")
        // Each callback hears about one completion only and is then dropped.
        onResult?.invoke(true)
        listeners.forEach { it(true) }
        onResult = null
        listeners.clear()
    }

    /**
     * Trims, drops one trailing 市, then looks the result up in cityMap and returns it unchanged
     * when absent; " 深圳市 " becomes "深圳".
     */
    private fun normalizeCity(city: String): String {
        if (city.isBlank()) return ""
        
        var result = city.trim()
        
        if (result.endsWith("市")) {
            result = result.substring(0, result.length - 1)
        }
        
        val cityMap = mapOf(
            "深圳市" to "深圳",
            "广东省深圳市" to "深圳",
            "杭州市" to "杭州",
            "浙江省杭州市" to "杭州",
            "北京市" to "北京",
            "上海市" to "上海",
            "广州省" to ""
        )
        
        return cityMap[result] ?: result
    }

    /**
     * Returns blank for a blank value or the literal "[]", otherwise removes a trailing 区 and then
     * a trailing 县; "宝安区" becomes "宝安".
     */
    private fun normalizeDistrict(district: String): String {
        if (district.isBlank()) return ""
        
        var result = district.trim()
        
        if (result.isEmpty() || result == "[]") {
            return ""
        }
        
        if (result.endsWith("区")) {
            result = result.substring(0, result.length - 1)
        }
        if (result.endsWith("县")) {
            result = result.substring(0, result.length - 1)
        }
        
        return result
    }

    private fun normalizeProvince(province: String): String {
        if (province.isBlank()) return ""
        
        return province.trim()
    }

    /**
     * Performs the request on an IO coroutine and delivers the callback on the main thread: parsed
     * names when status is "1", four empty strings on another status or on an exception.
     */
    fun callAmapRegeoApi(
        lat: Double, 
        lng: Double, 
        callback: (String, String, String, String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val regeoUrl = "$GEO_PROXY?lat=$lat&lng=$lng"
                Log.d("LocationHelper", "逆地理编码请求: $regeoUrl")
                val url = URL(regeoUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                conn.connect()
                
                val reader = BufferedReader(
                    InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
                )
                val response = reader.readText()
                
                Log.d("LocationHelper", "逆地理编码完整响应: $response")
                
                val json = JSONObject(response)
                val status = json.optString("status", "0")
                
                if ("1" == status) {
                    val regeocode = json.optJSONObject("regeocode")
                    val addressComponent = regeocode?.optJSONObject("addressComponent")
                    // optString gives "[]" when the field holds an empty JSON array, which is why
                    // that value is treated as blank below.
                    var city = addressComponent?.optString("city", "") ?: ""
                    val province = addressComponent?.optString("province", "") ?: ""
                    val district = addressComponent?.optString("district", "") ?: ""
                    val address = regeocode?.optString("formatted_address", "") ?: ""
                    
                    Log.d("LocationHelper", "原始 city: $city, province: $province, district: $district, formatted: $address")
                    
                    // When city is empty the province stands in: province "北京市" becomes city "北京"
                    // after the suffix step below, while the fourth callback value keeps "北京市".
                    if (city.isBlank() || city == "[]") {
                        city = province
                        Log.d("LocationHelper", "city 为空，使用 province: $city")
                    }
                    
                    if (city.endsWith("市")) {
                        city = city.substring(0, city.length - 1)
                        Log.d("LocationHelper", "去掉市后缀: $city")
                    }
                    
                    // Only 区 is removed here; 县 is removed later by normalizeDistrict.
                    val cleanDistrict = if (district.endsWith("区")) {
                        district.substring(0, district.length - 1)
                    } else {
                        district
                    }
                    
                    Log.d("LocationHelper", "最终城市名: $city, 区: $cleanDistrict, 地址: $address")
                    
                    withContext(Dispatchers.Main) {
                        callback(city, cleanDistrict, address, province)
                    }
                } else {
                    val info = json.optString("info", "unknown error")
                    Log.e("LocationHelper", "逆地理编码失败: $status - $info")
                    withContext(Dispatchers.Main) {
                        callback("", "", "", "")
                    }
                }
            } catch (e: Exception) {
                Log.e("LocationHelper", "逆地理编码异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback("", "", "", "")
                }
            }
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
