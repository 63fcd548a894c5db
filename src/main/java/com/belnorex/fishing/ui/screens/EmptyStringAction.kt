/*
 * A shared string callback that ignores its argument and does nothing.
 */
package com.belnorex.fishing.ui.screens

object EmptyStringAction : (String) -> Unit {
  override fun invoke(value: String) = Unit
}
