package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared button contents used by HomeScreen.
object HomeScreenSingletons {

    /**
     * The cast adds the Composer and change-flag Int that a composable RowScope lambda takes, so
     * callers can pass it straight in as button content. Untracked because it captures nothing.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1 = composableLambdaInstance(
        key = -1405856478,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("重新定位", color = Color.White, fontSize = 14.sp)
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same shape as lambda_1, and its key must stay distinct from every other key here.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_2 = composableLambdaInstance(
        key = -1037871719,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("重试", color = Color.White, fontSize = 14.sp)
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Slightly larger and SemiBold, unlike the two 14sp labels.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_3 = composableLambdaInstance(
        key = 1711741663,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "查看天气-潮汐-流速预报",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
