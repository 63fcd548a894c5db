package com.belnorex.fishing.ui.screens

import android.content.Context
import com.belnorex.fishing.data.AuthStore
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun ProfileScreen_logout_lambda(
    context: Context,
): suspend CoroutineScope.() -> Unit {
    // Only delegates to AuthStore; the caller picks the scope that runs it.
    val lambda: suspend CoroutineScope.() -> Unit = { AuthStore.logout(context) }
    return lambda
}
