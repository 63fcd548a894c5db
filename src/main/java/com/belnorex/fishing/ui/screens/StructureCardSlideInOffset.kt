package com.belnorex.fishing.ui.screens

object StructureCardSlideInOffset : (Int) -> Int {
    /**
     * Starts the structure spot card one full height below its place, so it slides in from the
     * bottom.
     */
    override fun invoke(fullHeight: Int): Int = fullHeight

}
