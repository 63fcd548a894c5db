/*
 * Accepts edits up to 500 characters; longer input leaves the text unchanged.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal fun publishPostContentAction(
    content: MutableState<String>,
): (String) -> Unit {
    return { if (it.length <= 500) content.value = it }
}
