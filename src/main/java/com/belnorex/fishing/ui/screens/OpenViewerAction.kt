/*
 * Opens the shared image viewer on a post, loading its images into the viewer state.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.CommunityPost

internal class OpenViewerAction(
    private val post: CommunityPost,
    private val viewerImages: MutableState<List<String>>,
    private val viewerIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        viewerImages.value = post.images
        // Restarts at the first image, whatever index the viewer held before.
        viewerIndex.intValue = 0
    }
}
