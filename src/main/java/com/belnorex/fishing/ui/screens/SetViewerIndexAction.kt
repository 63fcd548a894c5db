/*
 * Opens the shared image viewer on a post's images at an index chosen by the caller.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.CommunityPost

internal class SetViewerIndexAction(
    private val post: CommunityPost,
    private val viewerImages: MutableState<List<String>>,
    private val viewerIndex: MutableIntState
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewerImages.value = post.images
        // The index is not checked against the number of images.
        viewerIndex.intValue = index
    }
}
