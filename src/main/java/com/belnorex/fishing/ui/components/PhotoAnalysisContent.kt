/*
 * Renders a photo analysis result as a stack of cards: the water type with an optional clarity
 * note, per-species distribution bars with a legend, and then recommended methods, gear and bait
 * when present. The function has no layout container of its own, so the caller's layout decides
 * how the cards and spacers stack. Each optional section adds its own trailing spacer, so gaps
 * appear only after sections that are actually drawn.
 */
package com.belnorex.fishing.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnorex.fishing.data.PhotoAnalysis
import com.belnorex.fishing.ui.screens.ColonLabelText
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.greenBar
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary
import com.belnorex.fishing.ui.theme.textSecondary

/**
 * Reads each value straight from photoAnalysis on every composition and keeps no state of its own.
 */
@Composable
fun PhotoAnalysisContent(photoAnalysis: PhotoAnalysis) {
    // 水域类型
    IconSectionCard("水域类型") {
        Text(photoAnalysis.waterType, color = primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // A blank clarity string skips the whole inset row and the 12dp gap above it, so the card
        // then holds only the water type.
        if (photoAnalysis.waterClarity.isNotBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(appBackground, RoundedCornerShape(16.dp))
                    .padding(12.dp)
            ) {
                Icon(Icons.Filled.CheckCircle, null, tint = primary, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text("水质清澈度", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(photoAnalysis.waterClarity, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }
    }

    Spacer(modifier = Modifier.height(16.dp))

    // 鱼种分布
    IconSectionCard("鱼种分布") {
        // Each species is copied into FishDistWrapper with its name, percentage, bite rate and
        // active flag, in that order. The list keeps the order of fishSpecies, and an empty list
        // draws only the legend below.
        val fishDist = photoAnalysis.fishSpecies.map { FishDistWrapper(it.name, it.percentage, it.biteRate, it.active) }
        fishDist.forEach { fish ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weights 1.5 and 0.8 split the width left after the 8dp spacer. The name column
                // gets about 65% of it and the bite-rate text about 35%.
                Column(modifier = Modifier.weight(1.5f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(fish.name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("· 占比 ${fish.percentage}%", color = textMuted, fontSize = 12.sp)
                        // Only active species get the green check and label after the share text.
                        if (fish.active) {
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(Icons.Filled.CheckCircle, null, tint = greenBar, modifier = Modifier.size(12.dp))
                            Text("活跃", color = greenBar, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text("开口率 ${fish.biteRate}%", color = textMuted, fontSize = 12.sp, modifier = Modifier.weight(0.8f))
            }
            Row(
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The two bars share the row equally, with share on the left and bite rate on the
                // right, matching the order of the legend below.
                Box(modifier = Modifier.weight(0.5f)) {
                    // Share is scaled against 50 rather than 100, so a 25% share gives progress
                    // 0.5 and a 50% share gives 1.0.
                    ProgressBar(progress = fish.percentage / 50f, color = greenBar, height = 6)
                }
                Spacer(modifier = Modifier.width(4.dp))
                Box(modifier = Modifier.weight(0.5f)) {
                    // Bite rate is scaled against 100, so 60% gives 0.6. The 0.6 alpha tint is
                    // what tells this bar apart from the share bar.
                    ProgressBar(progress = fish.biteRate / 100f, color = greenBar.copy(alpha = 0.6f), height = 6)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The legend is drawn once, after all species. Its dots reuse the two bar colours exactly,
        // and RoundedCornerShape(50) turns each 8dp box into a circle.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 4.dp)) {
            Box(modifier = Modifier.size(8.dp).background(greenBar, RoundedCornerShape(50)))
            Spacer(modifier = Modifier.width(4.dp))
            Text("占比", color = textMuted, fontSize = 11.sp)
            Spacer(modifier = Modifier.width(16.dp))
            Box(modifier = Modifier.size(8.dp).background(greenBar.copy(alpha = 0.6f), RoundedCornerShape(50)))
            Spacer(modifier = Modifier.width(4.dp))
            Text("开口率", color = textMuted, fontSize = 11.sp)
        }
    }

    Spacer(modifier = Modifier.height(16.dp))

    // 推荐钓法
    val methods = photoAnalysis.recommendedMethods
    // An empty method list drops both the card and its trailing 16dp spacer.
    if (methods.isNotEmpty()) {
        SectionCard("推荐钓法") {
            methods.forEachIndexed { index, method ->
                Text(
                    text = method,
                    color = primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(
                            primary.copy(alpha = 0.1f), RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
                // Spacing goes only between chips, so the last chip sits flush with the bottom of
                // the card.
                if (index < methods.lastIndex) Spacer(modifier = Modifier.height(8.dp))
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }

    // 渔具推荐
    if (photoAnalysis.recommendedGear.isNotBlank()) {
        SectionCard("渔具推荐") {
            // Gear text is split on newlines and blank lines are dropped, so "a\n\nb" gives two
            // rows. Each row is passed to ColonLabelText with a 13sp body size.
            val lines = photoAnalysis.recommendedGear.split("\n").filter { it.isNotBlank() }
            if (lines.isNotEmpty()) {
                lines.forEachIndexed { index, line ->
                    ColonLabelText(line, bodySize = 13.sp)
                    if (index < lines.lastIndex) Spacer(modifier = Modifier.height(4.dp))
                }
            } else {
                Text(photoAnalysis.recommendedGear, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }

    // 饵料/假饵推荐
    if (photoAnalysis.recommendedBait.isNotBlank()) {
        SectionCard("饵料/假饵推荐") {
            // Bait text is split the same way as gear, but each line is drawn as plain text with a
            // wider 6dp gap.
            val lines = photoAnalysis.recommendedBait.split("\n").filter { it.isNotBlank() }
            if (lines.isNotEmpty()) {
                lines.forEachIndexed { index, line ->
                    Text(line, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                    if (index < lines.lastIndex) Spacer(modifier = Modifier.height(6.dp))
                }
            } else {
                Text(photoAnalysis.recommendedBait, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
        // The last section ends with 24dp instead of 16dp. When bait is blank, the content ends
        // with the previous drawn section's 16dp gap instead.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
