package com.belnorex.fishing.ui.screens

internal object StructureCardSlideOutOffset : (Int) -> Int {
    /**
     * Moves the structure spot card one full height down, so it slides out at the bottom.
     */
    override fun invoke(fullHeight: Int): Int = fullHeight
}
