package com.belnorex.fishing.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belnorex.fishing.ui.theme.primary

// Shared icons, spacer and dialog button content used by LogScreen. Named apart from the
// ComposableSingletons$LogScreenKt class that the Compose compiler generates for LogScreen.kt.
object LogScreenSingletons {

    /**
     * Takes no scope, so it is cast to Function2 (Composer, change flags) rather than Function3.
     */
    @Suppress("UNCHECKED_CAST")
    internal val manageSpotsIcon = composableLambdaInstance(
        key = 1894115245,
        tracked = false,
        block = @Composable {
            // A null contentDescription means accessibility services do not announce this icon.
            Icon(Icons.Filled.Explore, contentDescription = null, tint = primary)
        }
    ) as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val createLogIcon = composableLambdaInstance(
        key = 756452763,
        tracked = false,
        block = @Composable {
            // The padding is applied inside the 36dp size, so the glyph draws at 36 - 2×8 = 20dp.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier
                    .size(36.dp)
                    .padding(8.dp),
                tint = Color.White
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * A lazy list item that draws nothing and only takes up 80dp of height.
     */
    @Suppress("UNCHECKED_CAST")
    internal val bottomSpacerItem = composableLambdaInstance(
        key = -680528119,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Box(modifier = Modifier.height(80.dp))
        }
    ) // no cast to Function3: the compiler wraps the block in a ComposableLambda of its own, which
      // Kotlin's function-arity check takes for a Function2, so the cast (and any call) throws

    /**
     * Untracked like the others, since the label is fixed and captures no state.
     */
    @Suppress("UNCHECKED_CAST")
    internal val closeLabel = composableLambdaInstance(
        key = 982704939,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("关闭")
        }
    ) // no cast to Function3, as bottomSpacerItem
}
