/*
 * Provides a shared callback that does nothing when invoked.
 */
package com.belnorex.fishing.ui.screens

internal object HomeScreenNoOp : () -> Unit {
    override fun invoke() {}
}
