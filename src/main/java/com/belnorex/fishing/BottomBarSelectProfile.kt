/*
 * No-argument callback object that, when invoked, hands Route.Profile to the supplied onSelect
 * function.
 */
package com.belnorex.fishing

internal class BottomBarSelectProfile(private val onSelect: (Route) -> Unit) : () -> Unit {
    override fun invoke() { onSelect(Route.Profile) }
}
