/*
 * File-private two-argument callback that builds Route.Chat from the peer id and nickname, then
 * navigates to it.
 */
package com.belnorex.fishing

private class AppRootCommunityToChat(private val navigate: (Route) -> Unit) : (String, String) -> Unit {
    override fun invoke(peerId: String, peerNickname: String) {
        navigate(Route.Chat(peerId, peerNickname))
    }
}
