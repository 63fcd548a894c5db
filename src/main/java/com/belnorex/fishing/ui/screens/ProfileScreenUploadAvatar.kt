package com.belnorex.fishing.ui.screens

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun ProfileScreen_pickAvatar_lambda_1(
    putUrl: String,
    bytes: ByteArray,
): suspend CoroutineScope.() -> Unit {
    // Captures the URL and bytes; nothing is sent until the caller launches it.
    val lambda: suspend CoroutineScope.() -> Unit = {
                                            putToCos(putUrl, bytes)
                                        }
    return lambda
}
