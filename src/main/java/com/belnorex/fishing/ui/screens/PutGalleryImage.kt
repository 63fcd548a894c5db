/*
 * Uploads gallery image bytes to the given URL by suspending on putToCos.
 */
package com.belnorex.fishing.ui.screens

private suspend fun putGalleryImage(putUrl: String, bytes: ByteArray) {
    putToCos(putUrl, bytes)
}
