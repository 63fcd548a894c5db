/*
 * A singleton no-argument callback whose invocation does nothing, usable wherever an action is
 * required.
 */
package com.belnorex.fishing.ui.screens

internal object EmptyDetailAction : () -> Unit {
    override fun invoke() {
    }

}
