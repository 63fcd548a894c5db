/*
 * String callback that discards its text and changes no state.
 */
package com.belnorex.fishing.ui.screens

internal object PostDetailStringNoOpAction : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
