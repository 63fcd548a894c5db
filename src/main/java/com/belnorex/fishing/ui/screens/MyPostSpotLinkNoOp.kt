/*
 * A string callback that ignores the id it receives.
 */
package com.belnorex.fishing.ui.screens

object MyPostSpotLinkNoOp : (String) -> Unit {
  override fun invoke(id: String) {}
}
