/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.belnorex.fishing.ui.screens

object EmptyAction : () -> Unit {
  override fun invoke() = Unit
}
