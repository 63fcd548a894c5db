/*
 * Supplies the icon-and-label content for the outlined button that picks a photo from the library.
 * It is an object with an invoke operator, so it can be called like a composable lambda. The icon,
 * the gap and the caption are drawn in that order into the caller's row.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.primary

internal object CameraScreenChoosePhotoLabel {
                    // Content of the "choose photo" OutlinedButton
                    @Composable
                    operator fun invoke(
                        buttonScope: RowScope,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PhotoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = primary,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // The caption sets no color, so it takes the content color given by the
                        // surrounding button, while the icon is tinted primary explicitly.
                        Text(text = "选择照片", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
