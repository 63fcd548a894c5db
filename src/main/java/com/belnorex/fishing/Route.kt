package com.belnorex.fishing

/**
 * Routes without arguments are singletons; the data classes carry their arguments, so equal
 * arguments give equal routes.
 */
sealed class Route {
    object Home : Route()

    object Map : Route()

    object Spots : Route()

    object Log : Route()

    object Community : Route()

    object SpotRecommend : Route()

    object WeatherDetail : Route()

    object Advice : Route()

    object TimeMachine : Route()

    object Master : Route()

    object MasterResult : Route()

    object Auth : Route()

    data class CreateLog(val spotId: Long? = null) : Route()

    object Camera : Route()

    object Profile : Route()

    object Settings : Route()

    object MyUploads : Route()

    data class PostDetail(val postId: Long) : Route()

    data class Chat(val peerId: String, val peerNickname: String) : Route()
}
