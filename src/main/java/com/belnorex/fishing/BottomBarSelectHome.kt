package com.belnorex.fishing

/** 底栏路由切换回调 —— 每 tab 一个独立 named class。 */
internal class BottomBarSelectHome(private val onSelect: (Route) -> Unit) : () -> Unit {
    /**
     * Ignores the current route and always sends Route.Home to onSelect.
     */
    override fun invoke() { onSelect(Route.Home) }
}
