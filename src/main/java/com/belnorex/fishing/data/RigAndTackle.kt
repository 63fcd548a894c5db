package com.belnorex.fishing.data

/** Rig and tackle details. */
data class RigAndTackle(
    val rod: String = "",
    val mainLine: String = "",
    val leader: String = "",
    val hook: String = "",
    val float: String = ""
)
