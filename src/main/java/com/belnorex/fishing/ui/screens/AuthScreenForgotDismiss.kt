/*
 * Returns a lambda that sets the given boolean state to false when invoked.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState

internal fun AuthScreenForgotDismiss(showForgotState: MutableState<Boolean>): () -> Unit = { showForgotState.value = false }
