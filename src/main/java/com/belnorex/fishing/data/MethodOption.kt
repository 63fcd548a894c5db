/*
 * Pairs a method name and description with the fish it suits.
 */
package com.belnorex.fishing.data

data class MethodOption(
    val name: String = "",
    val description: String = "",
    val suitableFish: List<String> = emptyList(),
)
