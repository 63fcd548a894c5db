/*
 * Forwards each call unchanged to the author double-tap callback it was given.
 */
package com.belnorex.fishing.ui.screens

class DoubleTapAuthorAction(
  private val onDoubleTapAuthor: () -> Unit,
) : () -> Unit {
  override fun invoke() = onDoubleTapAuthor()
}
