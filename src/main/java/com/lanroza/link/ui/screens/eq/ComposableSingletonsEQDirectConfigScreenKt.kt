/*
 * Holds two fixed button labels, a reset label and an apply-and-save label, as composable lambdas
 * in a RowScope. Both read their text through stringResource at composition and use an 18 sp font.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource

internal object ComposableSingletonsEQDirectConfigScreenKt {
    /**
     * This is the reset label, drawn in medium weight so it sits lighter than the apply label.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(StringResources.EQ_DIRECT_RESET),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }

    /**
     * This is the apply-and-save label, drawn in semibold weight to stand out as the main action.
     */
    internal val applySaveLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(StringResources.EQ_DIRECT_APPLY_SAVE),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
}
