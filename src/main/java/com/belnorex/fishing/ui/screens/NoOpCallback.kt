/*
 * Shared callback object that does nothing, for slots needing a () -> Unit.
 */
package com.belnorex.fishing.ui.screens

object NoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
