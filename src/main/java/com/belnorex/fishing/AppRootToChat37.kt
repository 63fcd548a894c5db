package com.belnorex.fishing

/**
 * Peer id and nickname go into Route.Chat unchanged, in that order.
 */
private class AppRootToChat37(private val navigate: (Route) -> Unit) : (String, String) -> Unit {
    override fun invoke(peerId: String, peerNickname: String) {
        navigate(Route.Chat(peerId, peerNickname))
    }
}
