/*
 * Dismissal is ignored while publishing is true, that is, during an upload.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal fun publishPostDismissAction(publishing: MutableState<Boolean>, onDismiss: () -> Unit): () -> Unit {
    return { if (!publishing.value) onDismiss() }
}
