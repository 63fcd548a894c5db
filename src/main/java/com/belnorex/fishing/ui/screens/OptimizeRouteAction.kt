/*
 * Click handler that reorders the selected lure spots with optimizeRouteOrder, starting from the
 * current effective location. It then redraws their markers and opens AMap multi-stop navigation
 * with the resulting list.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.SpotMarkerResponse

internal class OptimizeRouteAction(
    private val context: Context,
    private val lureSelectedSpotsDelegate: MutableState<List<SpotMarkerResponse>>,
    private val aMapDelegate: MutableState<AMap?>,
    private val selectedStructureSpotDelegate: MutableState<SpotMarkerResponse?>,
) : () -> Unit {
    override fun invoke() {
        // With two or fewer spots the order is kept and navigation opens directly, with no toast.
        if (lureSelectedSpotsDelegate.value.size > 2) {
            val optimized = optimizeRouteOrder(
                LocationStore.effectiveLat,
                LocationStore.effectiveLng,
                lureSelectedSpotsDelegate.value,
            )
            lureSelectedSpotsDelegate.value = optimized
            // Each icon is refreshed against the new list; if the map is gone, only the list and
            // navigation change.
            aMapDelegate.value?.let { aMap ->
                optimized.forEach { spot ->
                    refreshSpotMarkerIcon(
                        aMap,
                        context,
                        spot,
                        selectedStructureSpotDelegate.value,
                        optimized,
                    )
                }
            }
            Toast.makeText(context, "已优化导航顺序，绕一圈回家", Toast.LENGTH_SHORT).show()
        }
        openAmapMultiNavigation(context, lureSelectedSpotsDelegate.value)
    }
}
