/*
 * Supplies a text-only caption for an outlined retake button, exposed through an invoke operator
 * so that it can stand in for the button's content lambda.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

internal object CameraScreenRetakeLabel {
                    // Content of the "retake" OutlinedButton
                    @Composable
                    operator fun invoke(
                        buttonScope: RowScope,
                    ) {
                        Text(text = "重新拍照", color = primary, fontSize = 15.sp)
                    }
                }
