package com.belnorex.fishing.ui.screens

/**
 * Shared callback that does nothing, for parameters that require a lambda.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
