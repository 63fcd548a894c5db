/*
 * Shared empty () -> Unit callback that does nothing when invoked.
 */
package com.belnorex.fishing.ui.screens

private object ChatBubbleDeepNoOp : () -> Unit {
    override fun invoke() {}
}
