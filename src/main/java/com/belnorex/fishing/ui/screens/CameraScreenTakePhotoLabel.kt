/*
 * Supplies the icon-and-label content for a white-on-filled camera capture button, and takes the
 * button's RowScope as its layout. The icon, a fixed gap and the caption are drawn in that order,
 * so they sit left to right in the row.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object CameraScreenTakePhotoLabel {
                    // Content of the "take photo" Button
                    @Composable
                    operator fun invoke(
                        buttonScope: RowScope,
                    ) {
                        // A null content description marks the icon as decorative, so the caption
                        // beside it carries the meaning.
                        Icon(
                            imageVector = Icons.Filled.CameraAlt,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // White text matches the icon tint, so the pair reads as one label on the
                        // filled button.
                        Text(text = "拍照", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
