/*
 * Callback that does nothing, for slots where no action is needed.
 */
package com.belnorex.fishing.ui.screens

internal object PostDetailEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
