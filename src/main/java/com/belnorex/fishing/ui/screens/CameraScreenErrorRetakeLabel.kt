/*
 * Provides a plain caption with no icon for an outlined retake button. The primary color and 15 sp
 * size keep it in line with the other camera buttons.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

internal object CameraScreenErrorRetakeLabel {
                    // Content of the "retake" OutlinedButton
                    @Composable
                    operator fun invoke(
                        buttonScope: RowScope,
                    ) {
                        Text(text = "重新拍照", color = primary, fontSize = 15.sp)
                    }
                }
