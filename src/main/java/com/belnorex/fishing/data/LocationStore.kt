/*
 * Holds the GPS-derived location, a manual override and a picked city as shared mutable state, and
 * the effective getters decide which one callers see.
 */
package com.belnorex.fishing.data

object LocationStore {
    var city: String = ""
    var district: String = ""
    var province: String = ""
    var address: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0
    /**
     * LocationHelper sets this on success and on failure alike, so it means an attempt finished,
     * not that the coordinates are valid.
     */
    var initialized: Boolean = false
    var error: String? = null
    /** 调试定位：非空时覆盖当前城市名 */
    // DEBUG_CITY = "" 时直接使用真实定位
    var DEBUG_CITY: String = ""
    /** 用户手动选择的城市（通过城市选择器） */
    var selectedCity: String = ""

    /** 手动定位成功后保存的区县名 */
    var manualDistrict: String = ""
    /** 手动定位成功后保存的坐标 */
    var manualLat: Double = 0.0
    var manualLng: Double = 0.0
    /** 标记是否处于手动定位状态（优先于 selectedCity） */
    var isManualLocation: Boolean = false

    /** 当前有效的城市：调试 > 手动定位 > 下拉选择 > GPS 自动 */
    val effectiveCity: String
        get() = when {
            // Only this getter consults DEBUG_CITY and selectedCity; district and coordinates
            // follow isManualLocation alone, so in manual mode with a blank manualCity the city
            // falls through to selectedCity while effectiveDistrict still returns manualDistrict.
            DEBUG_CITY.isNotBlank() -> DEBUG_CITY
            isManualLocation && manualCity.isNotBlank() -> manualCity
            selectedCity.isNotBlank() -> selectedCity
            city.isNotBlank() -> city
            else -> ""
        }

    /** 当前有效的区县 */
    val effectiveDistrict: String
        get() = if (isManualLocation) manualDistrict else district

    /** 当前有效的坐标 */
    val effectiveLat: Double
        get() = if (isManualLocation) manualLat else lat
    val effectiveLng: Double
        get() = if (isManualLocation) manualLng else lng

    /** 手动定位的城市名 */
    var manualCity: String = ""

    fun setManualLocation(city: String, district: String, latitude: Double, longitude: Double) {
        manualCity = city
        manualDistrict = district
        manualLat = latitude
        manualLng = longitude
        isManualLocation = true
    }

    /**
     * Only the flag changes; the manual fields keep their values.
     */
    fun restoreGps() {
        isManualLocation = false
    }
}
