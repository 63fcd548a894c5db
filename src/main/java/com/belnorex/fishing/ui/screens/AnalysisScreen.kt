/*
 * Shows the photo water analysis held in PhotoResultStore inside a ScreenScaffold with a back
 * action. When there is no analysis, or its waterType is blank or the unrecognized marker, it
 * draws a centered camera badge with a title and hint. Which text appears depends on which of
 * those two cases applies. Otherwise it hands the analysis to PhotoAnalysisContent.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.PhotoResultStore
import com.belnorex.fishing.ui.components.PhotoAnalysisContent
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import com.belnorex.fishing.ui.theme.textPrimary

/**
 * AI 分析页面
 * 展示 PhotoAnalysisContent 组件，无结果或无法识别时显示提示
 */
@Composable
fun AnalysisScreen(
    onBack: () -> Unit,
    onCamera: () -> Unit = {},
) {
    // The store is read once, at composition time, and the same value drives both branches below.
    val analysis = PhotoResultStore.analysis
    // A null analysis also makes this true, because a null waterType counts as blank. A result
    // whose waterType equals the marker literal is treated the same as a missing one.
    val isUnrecognized = analysis?.waterType == "无法识别" || analysis?.waterType.isNullOrBlank()

    ScreenScaffold(title = "AI水域分析", onBack = onBack) {
        // The explicit null check lets Kotlin smart-cast analysis to non-null in the else branch.
        if (analysis == null || isUnrecognized) {
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // The 50 percent corner shape turns the 100dp square into a circle behind the
                    // icon.
                    Box(
                        modifier = Modifier.size(100.dp).background(primary.copy(alpha = 0.1f), RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.CameraAlt, null, modifier = Modifier.size(48.dp), tint = primary)
                    }
                    Spacer(Modifier.height(24.dp))
                    // The analysis null check separates "no photo yet" from "photo taken but no
                    // water found", and the hint below uses the same split.
                    Text(if (analysis == null) "请先拍照识别" else "无法识别水域", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (analysis == null) "拍摄河道照片，AI 将分析水域类型、鱼种分布、推荐钓法等信息"
                        else "照片中未识别到清晰的水域，请重新拍摄一张包含水面的照片",
                        color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
                    )
                }
            }
        } else {
            // This branch is reached only with a non-null analysis whose waterType is non-blank
            // and not the marker.
            PhotoAnalysisContent(photoAnalysis = analysis)
        }
    }
}
