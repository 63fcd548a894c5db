/*
 * Holds a string callback that ignores its argument and does nothing.
 */
package com.belnorex.fishing.ui.screens

private val TimeMachineScreenIgnoreString: (String) -> Unit = {}
