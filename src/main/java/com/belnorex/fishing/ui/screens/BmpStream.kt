/*
 * Supplies a new in-memory stream over the same bytes on every call.
 */
package com.belnorex.fishing.ui.screens

import java.io.ByteArrayInputStream
import java.io.InputStream

class BmpStream(private val bytes: ByteArray) : () -> InputStream {
  override fun invoke(): InputStream = ByteArrayInputStream(bytes)
}
