/*
 * Uses a spot's no value as that spot's key.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.MyUserSpot

internal object MyUploadsSpotKey : (MyUserSpot) -> Any? {
    override fun invoke(spot: MyUserSpot): Any? = spot.no
}
