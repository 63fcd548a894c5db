/*
 * Sends the compressed image bytes to the upload address through putToCos.
 */
package com.belnorex.fishing.ui.screens

internal fun publishPostPut(putUrl: String, bytes: ByteArray) { putToCos(putUrl, bytes) }
