/*
 * Declares six constants, IDLE through ERROR, whose ordinals follow the listed order.
 */
package com.belnorex.fishing.ui.screens

enum class CamState { IDLE, WAITING_PHOTO, LOADING, RESULT, NOT_RECOGNIZED, ERROR }
