/*
 * A shared MapView callback that does nothing, for places that require a listener.
 */
package com.belnorex.fishing.ui.screens

import com.amap.api.maps.MapView

internal object EmptyMapViewListener : (MapView) -> Unit {

    override fun invoke(mapView: MapView) {
    }
}
