/*
 * Maps an action string to a Route and passes it to navigate; matching is exact and
 * case-sensitive.
 */
package com.belnorex.fishing

internal class AppRootActionNavigator(
    private val navigate: (Route) -> Unit,
) : (String) -> Unit {
    override fun invoke(action: String) {
        navigate(
            when (action) {
                "advice" -> Route.Advice
                "camera" -> Route.Camera
                "recommend" -> Route.SpotRecommend
                "master" -> Route.Master
                "timemachine" -> Route.TimeMachine
                else -> Route.Home
            },
        )
    }
}
