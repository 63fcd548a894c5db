package com.belnorex.fishing

internal class AppRootNavHome3(
    private val navigate: (Route) -> Unit,
) : () -> Unit {
    /**
     * Returns to Route.Home through navigate, for a callback site with no arguments.
     */
    override fun invoke() {
        navigate(Route.Home)
    }
}
