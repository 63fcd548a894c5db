package com.belnorex.fishing.ui.screens

internal object IdentityIntFunction : (Int) -> Int {
    /**
     * Returns its argument unchanged, as a reusable (Int) -> Int instance.
     */
    override fun invoke(value: Int): Int = value
}
