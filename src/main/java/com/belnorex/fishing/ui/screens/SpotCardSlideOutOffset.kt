package com.belnorex.fishing.ui.screens

object SpotCardSlideOutOffset : (Int) -> Int {
    /**
     * Moves the spot card one full height down, so it slides out at the bottom.
     */
    override fun invoke(fullHeight: Int): Int = fullHeight

}
