package com.belnorex.fishing.ui.screens

/**
 * Any exception from putToCos reaches the caller, because nothing here catches it.
 */
internal fun uploadToCos(putUrl: String, bytes: ByteArray) {
    putToCos(putUrl, bytes)
}
