/*
 * Returns a suspend block that, only when launched, passes putUrl and bytes to putToCos.
 */
package com.belnorex.fishing.ui.screens

import kotlinx.coroutines.CoroutineScope

internal fun profileScreenPutAvatar(
    putUrl: String,
    bytes: ByteArray,
): suspend CoroutineScope.() -> Unit {
    return { putToCos(putUrl, bytes) }
}
