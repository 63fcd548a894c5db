package com.belnorex.fishing

internal class AppRootNavCreateLogById(
    private val navigate: (Route) -> Unit,
) : (Long) -> Unit {
    /**
     * Fits a callback that takes a Long id, and opens Route.CreateLog for that spot.
     */
    override fun invoke(id: Long) {
        navigate(Route.CreateLog(id))
    }
}
