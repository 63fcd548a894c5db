/*
 * Single-argument string callback that does nothing with the value it receives.
 */
package com.belnorex.fishing.ui.screens

private object IgnoreString : (String) -> Unit {

    override fun invoke(value: String) = Unit
}
