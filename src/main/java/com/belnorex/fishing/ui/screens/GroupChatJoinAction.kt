/*
 * Joins the group chat for the region given at construction, via GroupChatSocket.join.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.GroupChatSocket

private class GroupChatJoinAction(
    private val region: String,
) : () -> Unit {
    override fun invoke() {
        GroupChatSocket.join(region)
    }
}
