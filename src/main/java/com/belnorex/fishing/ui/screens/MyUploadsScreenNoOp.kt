/*
 * Supplies a shared callback that takes no arguments and does nothing.
 */
package com.belnorex.fishing.ui.screens

internal object MyUploadsScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
