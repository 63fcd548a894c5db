package com.belnorex.fishing.ui.screens

/**
 * Returns -value; Int.MIN_VALUE overflows and comes back unchanged.
 */
internal object NegateIntOne : (Int) -> Int {
    override fun invoke(value: Int): Int = -value
}
