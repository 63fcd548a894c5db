/*
 * Immutable value identifying a target by type, id and user; snapshot defaults to empty.
 */
package com.belnorex.fishing.ui.screens

data class ReportBlockTarget(
    val targetType: String,
    val targetId: String,
    val userId: String,
    val nickname: String,
    val snapshot: String = ""
)
