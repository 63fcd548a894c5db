/*
 * Returns a suspend block, meant to run in a coroutine scope, that logs out through AuthStore.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import com.belnorex.fishing.data.AuthStore
import kotlinx.coroutines.CoroutineScope

internal fun profileScreenLogout(
    context: Context,
): suspend CoroutineScope.() -> Unit {
    return { AuthStore.logout(context) }
}
