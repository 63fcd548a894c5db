/*
 * Keeps two placeholder composables as single shared instances, each built once by
 * composableLambdaInstance with a fixed key and tracked = false, then cast to Function2<Composer,
 * Int, Unit> so callers can pass it straight in as a slot.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.ui.theme.textMuted

// Placeholder texts for the custom input fields on MasterScreen.
object MasterScreenSingletons {

    /**
     * The Function2 cast fits because the block takes no parameters, leaving only the Composer and
     * the Int flags at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    internal val customFishPlaceholder = composableLambdaInstance(
        key = 2118472244,
        tracked = false,
        block = @Composable {
            Text(
                text = "或自定义输入鱼种...",
                color = textMuted,
                fontSize = 13.sp
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Same muted colour and 13sp as customFishPlaceholder, so both custom fields look alike.
     */
    @Suppress("UNCHECKED_CAST")
    internal val customMethodPlaceholder = composableLambdaInstance(
        key = 1302367019,
        tracked = false,
        block = @Composable {
            // The cast holds here for the same reason as above.
            Text(
                text = "或自定义输入钓法...",
                color = textMuted,
                fontSize = 13.sp
            )
        }
    ) as Function2<Composer, Int, Unit>
}
