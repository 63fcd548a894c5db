/*
 * Draws the 14sp phone-number field label 手机号 in the default text colour.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun PhoneNumberLabel() {
    Text("手机号", fontSize = 14.sp)
}
