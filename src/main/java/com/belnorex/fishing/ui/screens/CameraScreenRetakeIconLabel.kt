/*
 * Supplies the content for an outlined retake button that pairs a camera icon with its caption,
 * called through an invoke operator with the button's RowScope. The icon, the gap and the text are
 * drawn in that order, so they line up left to right in the row.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

internal object CameraScreenRetakeIconLabel {
                    // Content of the "retake" OutlinedButton with a camera icon
                    @Composable
                    operator fun invoke(
                        buttonScope: RowScope,
                    ) {
                        // At 18 dp this icon is smaller than the 20 dp camera icon on the capture
                        // button.
                        Icon(
                            imageVector = Icons.Filled.CameraAlt,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = primary,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(text = "重新拍照", color = primary, fontSize = 15.sp)
                    }
                }
