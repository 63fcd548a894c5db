/*
 * No-argument callback object that, when invoked, hands Route.Community to the supplied onSelect
 * function.
 */
package com.belnorex.fishing

internal class BottomBarSelectCommunity(private val onSelect: (Route) -> Unit) : () -> Unit {
    override fun invoke() { onSelect(Route.Community) }
}
