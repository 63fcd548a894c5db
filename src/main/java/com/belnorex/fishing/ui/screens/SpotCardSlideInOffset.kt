package com.belnorex.fishing.ui.screens

object SpotCardSlideInOffset : (Int) -> Int {
    /**
     * Starts the spot card one full height below its place, so it slides in from the bottom.
     */
    override fun invoke(fullHeight: Int): Int = fullHeight

}
