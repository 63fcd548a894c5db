/*
 * Holds one tide reading as a time string, a Double height and a type label.
 */
package com.belnorex.fishing.data

data class TideEntry(val time: String, val height: Double, val type: String)
