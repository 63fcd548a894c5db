/*
 * Shared callback that does nothing, for slots that require a () -> Unit.
 */
package com.belnorex.fishing.ui.screens

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
