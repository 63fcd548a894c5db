/*
 * No-argument callback object that, when invoked, hands Route.Map to the supplied onSelect
 * function.
 */
package com.belnorex.fishing

internal class BottomBarSelectMap(private val onSelect: (Route) -> Unit) : () -> Unit {
    override fun invoke() { onSelect(Route.Map) }
}
