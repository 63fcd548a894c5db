/*
 * Maps a post to its id, returned as a nullable Any.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.CommunityPost

internal object PostIdSelector : (CommunityPost) -> Any? {

    override fun invoke(post: CommunityPost): Any? {
        return post.id
    }
}
