package com.belnorex.fishing.ui.screens

private suspend fun uploadGalleryImage(putUrl: String, bytes: ByteArray) {
    // Passes URL and bytes unchanged to putToCos.
    putToCos(putUrl, bytes)
}
