/*
 * Builds a default spot name from the current location held in LocationStore, stores it as the
 * spot name, clears any spot-number verification result and closes the spot picker, all as a
 * no-argument callback.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

/** 把当前定位作为钓点名，并清除编号校验结果 */
internal class LocationDefaultSpotAction(
    private val spotName: MutableState<String>,
    private val spotByNo: MutableState<com.belnorex.fishing.data.SpotMarkerResponse?>,
    private val spotNoCity: MutableState<String>,
    private val spotNoDistrict: MutableState<String>,
    private val showSpotPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A non-empty address gives city·district; otherwise a non-blank city gives city and
        // district joined directly; otherwise the coordinates are shown to four decimals, e.g. a
        // latitude of 30.25 becomes 30.2500.
        val defaultName = when {
            com.belnorex.fishing.data.LocationStore.address.isNotEmpty() ->
                "${com.belnorex.fishing.data.LocationStore.city}·${com.belnorex.fishing.data.LocationStore.effectiveDistrict}"
            com.belnorex.fishing.data.LocationStore.city.isNotBlank() ->
                "${com.belnorex.fishing.data.LocationStore.city}${com.belnorex.fishing.data.LocationStore.effectiveDistrict}"
            else -> "当前位置 (${"%.4f".format(com.belnorex.fishing.data.LocationStore.lat)}, ${"%.4f".format(com.belnorex.fishing.data.LocationStore.lng)})"
        }
        spotName.value = defaultName
        // Clearing these keeps a previously verified spot from staying attached to this
        // location-based name.
        spotByNo.value = null; spotNoCity.value = ""; spotNoDistrict.value = ""
        showSpotPicker.value = false
    }
}
