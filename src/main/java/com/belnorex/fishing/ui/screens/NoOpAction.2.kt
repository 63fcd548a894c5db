package com.belnorex.fishing.ui.screens

/**
 * A shared callback that does nothing, for handlers that need no action.
 */
object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
