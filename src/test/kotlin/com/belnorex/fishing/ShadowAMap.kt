package com.belnorex.fishing

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the AMap SDK's renderer (a Robolectric shadow, not the SDK): the SDK ends a camera
 * animation only from its native GL render thread, which never runs under Robolectric. Here
 * animateCamera moves the camera at once and then calls the callback's onFinish. Enabled with
 * `@Config(shadows = [ShadowAMap::class], instrumentedPackages = ["com.amap.api.maps"])` on the
 * test classes that show the map.
 */
@Implements(value = AMap::class, isInAndroidSdk = false)
class ShadowAMap {
    @RealObject private lateinit var realMap: AMap

    @Implementation
    fun animateCamera(update: CameraUpdate, duration: Long, callback: AMap.CancelableCallback?) {
        realMap.moveCamera(update)
        callback?.onFinish()
    }
}
