package com.belnorex.fishing

internal class AppRootNavCreateLogById(
    private val navigate: (Route) -> Unit,
) : (Long) -> Unit {
    /**
     * Fits a callback that takes a Long id, and every id leads to Route.CreateLog.
     */
    override fun invoke(id: Long) {
        navigate(Route.CreateLog)
    }
}
