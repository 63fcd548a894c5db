/*
 * Opens the image at index 0, the first one, through the given callback.
 */
package com.belnorex.fishing.ui.screens

class OpenImageAction(private val onOpenImage: (Int) -> Unit) : () -> Unit {
  override fun invoke() {
    onOpenImage(0)
  }
}
