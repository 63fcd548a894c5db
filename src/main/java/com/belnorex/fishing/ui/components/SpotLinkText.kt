/*
 * Renders text so that each spot number becomes a bold, underlined, primary-colored link that
 * reports the clicked number. The regex scans the text once per text value. With no match, a plain
 * Text is drawn. Otherwise each match gets a "spot_no" annotation in an annotated string, and a
 * tap looks up the annotation at its offset and passes the value to onSpotLinkClick.
 */
package com.belnorex.fishing.ui.components

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textPrimary

import kotlin.text.Regex
import kotlin.text.RegexOption

// ============ Composable ============

// Spot number: "U" or 2-3 letters followed by 6 digits, not part of a longer alphanumeric word
private val SPOT_LINK_REGEX =
    Regex("(?<![A-Za-z0-9])(?:U\\d{6}|[A-Za-z]{2,3}\\d{6})(?![A-Za-z0-9])",
        RegexOption.IGNORE_CASE)

@Composable
fun SpotLinkText(
    text: String,
    fontSize: TextUnit = 14.sp,
    color: Color = textPrimary,
    lineHeight: TextUnit = 21.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onSpotLinkClick: (String) -> Unit = {},
) {
    // Blank or empty text draws nothing, not even an empty Text.
    if (text.isBlank()) return

    // Keyed on text, so recompositions with the same string reuse the matches without scanning
    // again.
    val matches = remember(text) { SPOT_LINK_REGEX.findAll(text).toList() }
    if (matches.isEmpty()) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            lineHeight = lineHeight,
            maxLines = maxLines,
            overflow = overflow,
        )
        return
    }

    val annotatedString = remember(text) {
        buildAnnotatedString {
            var lastIndex = 0
            for (match in matches) {
                // Copies the plain gap before this match; lastIndex starts at 0, so leading text
                // is kept.
                append(text.substring(lastIndex, match.range.first))
                // Matching ignores case, so "ab123456" is shown and reported as "AB123456".
                val targetSpotNo = match.value.uppercase()
                pushStringAnnotation("spot_no", targetSpotNo)
                withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)) {
                    append(targetSpotNo)
                }
                pop()
                // range.last is inclusive, so a match at 4..11 makes the next gap start at 12.
                lastIndex = match.range.last + 1
            }
            append(text.substring(lastIndex))
        }
    }

    val style = TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
    )

    // A tap outside every link finds no annotation and calls nothing.
    ClickableText(
        text = annotatedString,
        style = style,
        overflow = overflow,
        maxLines = maxLines,
        onClick = { offset ->
            annotatedString.getStringAnnotations(tag = "spot_no", start = offset, end = offset)
                .firstOrNull()?.let { annotation ->
                    onSpotLinkClick(annotation.item)
                }
        },
    )
}
