/*
 * Builds the spot-recommendation screen, where the user picks a search scope (nearby or random
 * within a radius) and then starts either a bait-fishing or a lure-fishing recommendation. Scope,
 * radius, dialog visibility and lure count live as remembered state in SpotRecommendScreen and are
 * read on every recomposition to rebuild the labels and descriptions. The bait card reports scope
 * and radius through onStartBait at once. The lure card opens a dialog first, and onStartLure
 * receives the chosen count plus the same scope and radius on confirm. The private composables
 * below only draw chips, cards, icons and labels.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.data.SpotNavigation
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.cardWhite
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary

@Composable
fun SpotRecommendScreen(
    onBack: () -> Unit,
    onStartBait: (scopeMode: String, randomRadiusKm: Double) -> Unit,
    onStartLure: (lureCount: Int, scopeMode: String, randomRadiusKm: Double) -> Unit,
) {
    // Starts in the nearby scope; the chip row writes SpotNavigation's scope constants here, and
    // isRandom compares against them.
    var scopeMode by remember { mutableStateOf(SpotNavigation.SCOPE_NEARBY) }
    var randomRadiusKm by remember { mutableIntStateOf(1) }
    var showLureSelector by remember { mutableStateOf(false) }
    // Kept outside the dialog, so a count picked earlier is still selected when the dialog is
    // reopened; it defaults to 3 on first entry.
    var selectedLureCount by remember { mutableStateOf(3) }

    // Recomputed on every recomposition, so switching scope immediately rewrites the tag, both
    // card descriptions and the dialog text.
    val isRandom = scopeMode == SpotNavigation.SCOPE_RANDOM
    // With random scope and radius 1 this yields the random label with "1km", which both cards
    // show in their corner tag.
    val scopeLabel = if (isRandom) "随机${randomRadiusKm}km" else "附近"
    val scopeHint = if (isRandom) "在 ${randomRadiusKm}km 内随机挑选" else "推荐范围 1km 内（附近）"

    ScreenScaffold("钓点推荐", onBack) {
        // 范围切换
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = cardWhite,
            shadowElevation = 2.dp,
        ) {
            // Passes a setter lambda rather than the state itself, so a chip tap assigns scopeMode
            // and triggers recomposition of this screen.
            spotModeSwitch(isRandom, { scopeMode = it }, randomRadiusKm)
        }
        // The bait card below calls onStartBait straight away with the current scope and radius,
        // while the lure card only sets showLureSelector and defers its callback to the dialog.
        Spacer(modifier = Modifier.height(16.dp))

        // 台钓推荐
        RecommendModeCard(
            icon = Icons.Filled.Waves,
            iconTint = primary,
            title = "台钓",
            scopeLabel = scopeLabel,
            description = if (isRandom)
                "适合守钓：在 ${randomRadiusKm}km 内随机抽取洄湾、弯道、桥、坝堰等结构钓点，换个方位换个新鲜感。"
            else
                "适合守钓：洄湾、弯道、桥、坝堰等结构，自动按距离从近到远推荐，并支持逐个切换。",
            buttonText = "开始台钓推荐",
            containerColor = primary,
            onClick = { onStartBait(scopeMode, randomRadiusKm.toDouble()) }
        )
        Spacer(modifier = Modifier.height(16.dp))

        // 路亚推荐
        RecommendModeCard(
            icon = Icons.Filled.Navigation,
            iconTint = primary,
            title = "路亚",
            scopeLabel = scopeLabel,
            description = if (isRandom)
                "适合打路亚：在 ${randomRadiusKm}km 内随机抽取铧尖、入水口、汇流、桥、坝堰等掠食鱼标点，一条线走腻了随时换一条。"
            else
                "适合打路亚：铧尖、入水口、汇流、桥、坝堰等掠食鱼标点，可选择 1~5 个钓点规划行程。",
            buttonText = "选择路亚数量",
            containerColor = primary,
            onClick = { showLureSelector = true }
        )

        // The footer tip sits under both cards and is the same in either scope.
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            "提示：地图上未高亮的结构钓点也可以手动添加进行程；路亚最多 5 个钓点。",
            fontSize = 12.sp,
            color = textMuted,
            lineHeight = 17.sp,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // The dialog exists only while the flag is true; an outside tap, the dismiss button and
    // confirm all clear it, and none of them resets selectedLureCount.
    if (showLureSelector) {
        AlertDialog(
            onDismissRequest = { showLureSelector = false },
            containerColor = cardWhite,
            shape = RoundedCornerShape(24.dp),
            title = {
                Text(
                    "选择推荐数量",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary,
                )
            },
            text = {
                Column {
                    // The explanation switches with isRandom, just like the card descriptions.
                    Text(
                        if (isRandom)
                            "将在 ${randomRadiusKm}km 内随机抽选分散的 N 个路亚钓点，每次都不重样。"
                        else
                            "将自动高亮分散的 N 个路亚钓点（两两间隔 200 米以上）。",
                        fontSize = 13.sp,
                        color = textSecondary,
                        lineHeight = 19.sp,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The count is limited to the fixed range 1 to 5 by this loop; tapping a
                        // tile stores its number, which recomposes the row.
                        for (n in 1..5) {
                            // Exactly one tile matches, for example the default 3 makes the third
                            // tile primary with white text and the rest appBackground with
                            // textPrimary.
                            val selected = selectedLureCount == n
                            Surface(
                                onClick = { selectedLureCount = n },
                                modifier = Modifier.size(44.dp),
                                shape = RoundedCornerShape(12.dp),
                                color = if (selected) primary else appBackground,
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(
                                        "$n",
                                        color = if (selected) Color.White else textPrimary,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showLureSelector = false
                        onStartLure(selectedLureCount, scopeMode, randomRadiusKm.toDouble())
                    },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                // The confirm button's click first hides the dialog and then passes count, scope
                // and radius to onStartLure; its label comes from this RowScope helper.
                lureConfirmLabel()
            }
        },
            dismissButton = {
                TextButton(onClick = { showLureSelector = false }) {
                    // Dismissing only closes the dialog and calls no callback.
                    lureDismissLabel()
                }
            }
        )
    }
}

/**
 * 范围切换：附近 / 随机 N km，两枚 ChoiceChip 平分一行。onMode receives SpotNavigation's scope
 * names, "NEARBY" or "RANDOM".
 */
@Composable
private fun spotModeSwitch(isRandom: Boolean, onMode: (String) -> Unit, km: Int) {
    // The two chips get complementary selected flags, so exactly one is highlighted; each chip
    // reports a fixed scope constant rather than toggling.
    Column(modifier = Modifier.padding(16.dp)) {
        Text("推荐范围", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ChoiceChip("附近", !isRandom, primary, Modifier.weight(1f)) { onMode(SpotNavigation.SCOPE_NEARBY) }
            ChoiceChip("随机${km}km", isRandom, primary, Modifier.weight(1f)) { onMode(SpotNavigation.SCOPE_RANDOM) }
        }
    }
}

/**
 * Calls invoke() with SpotRecommendScreenLureConfirmLabel as receiver, inside the confirm button's
 * RowScope.
 */
@Composable
private fun RowScope.lureConfirmLabel() = with(SpotRecommendScreenLureConfirmLabel) { invoke() }

/**
 * Same pattern as the confirm label, using SpotRecommendScreenLureDismissLabel inside the text
 * button's RowScope.
 */
@Composable
private fun RowScope.lureDismissLabel() = with(SpotRecommendScreenLureDismissLabel) { invoke() }

/**
 * Fills the 48dp tile it is placed in and centres a 26dp icon; contentDescription is null because
 * the card title next to it already names the mode.
 */
@Composable
private fun modeIcon(icon: ImageVector, tint: Color) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(26.dp))
    }
}

/**
 * The padding gives the tinted background Surface its pill size around the scope label.
 */
@Composable
private fun modeTag(label: String, tint: Color) {
    Text(
        label,
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * White text relies on the caller's button container being a dark enough colour, here primary.
 */
@Composable
private fun modeButtonLabel(text: String) {
    Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Colour and weight both follow selected: accent fill with white SemiBold text, or appBackground
 * with textPrimary Medium text.
 */
@Composable
private fun ChoiceChip(
    text: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) accent else appBackground,
    ) {
        // fillMaxWidth makes centring use the chip's full weighted width, and the 6dp side padding
        // keeps longer labels off the rounded edges.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
            Text(
                text,
                color = if (selected) Color.White else textPrimary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

/**
 * Lays out a header row (icon tile, title, scope tag), then the description and a full-width
 * action button that forwards onClick unchanged.
 */
@Composable
private fun RecommendModeCard(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    scopeLabel: String,
    description: String,
    buttonText: String,
    containerColor: Color,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = cardWhite,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon tile uses iconTint at 12% alpha as its background, so the tile always
                // matches the icon colour.
                Surface(
                    modifier = Modifier.size(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = iconTint.copy(alpha = 0.12f),
                ) {
                    modeIcon(icon, iconTint)
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                // This weighted spacer takes the leftover width and pushes the scope tag to the
                // right end of the header.
                Spacer(modifier = Modifier.weight(1f))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = iconTint.copy(alpha = 0.10f),
                ) {
                    // The tag background uses 10% alpha of the same tint, slightly lighter than
                    // the icon tile.
                    modeTag(scopeLabel, iconTint)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                description,
                fontSize = 13.sp,
                color = textSecondary,
                lineHeight = 20.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // containerColor comes from the caller; both cards on this screen pass primary.
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = containerColor),
            ) {
                modeButtonLabel(buttonText)
            }
        }
    }
}
