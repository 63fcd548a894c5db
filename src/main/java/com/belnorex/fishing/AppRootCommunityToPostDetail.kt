/*
 * File-private callback that wraps the given post id in Route.PostDetail and navigates there.
 */
package com.belnorex.fishing

private class AppRootCommunityToPostDetail(private val navigate: (Route) -> Unit) : (Long) -> Unit {
    override fun invoke(postId: Long) {
        navigate(Route.PostDetail(postId))
    }
}
