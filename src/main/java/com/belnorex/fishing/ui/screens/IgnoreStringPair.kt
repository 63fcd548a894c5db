/*
 * Two-string callback that ignores both arguments and has no effect.
 */
package com.belnorex.fishing.ui.screens

private object IgnoreStringPair : (String, String) -> Unit {

    override fun invoke(first: String, second: String) = Unit
}
