/*
 * Draws the header of the uploads list: a rounded white card with two counts, uploads and likes,
 * split by a thin divider, then a 16dp gap. The counts are read from mutable state while
 * composing, so a change to either state redraws them.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.ui.theme.borderColor
import com.belnorex.fishing.ui.theme.cardWhite

/**
 * Both states come in through the constructor, and this item only reads them.
 */
internal class MyUploadsHeaderItem(
    val totalState: MutableIntState,
    val totalLikesState: MutableLongState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = cardWhite,
            shadowElevation = 1.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 22.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The int count is shown as a plain decimal string with no grouping, so 1200
                // appears as "1200".
                StatItem(icon = Icons.Filled.Place, number = totalState.intValue.toString(), label = "累计上传钓点（个）")
                // A 1dp by 36dp box filled with the border color is the vertical divider between
                // the two stats.
                Box(Modifier.width(1.dp).height(36.dp).background(borderColor))
                // Likes come from a Long state, so a total such as 3000000000 still prints
                // correctly.
                StatItem(icon = Icons.Filled.ThumbUp, number = totalLikesState.longValue.toString(), label = "累计获赞")
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
