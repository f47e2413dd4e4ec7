package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.textLight

/**
 * Shared label for the upgrade action. It reads no outside values, so a single instance is reused.
 */
object ComposableSingletonsFirmwareUpgradeScreenKt {
    // Plain composable lambdas: the compiler already wraps each one in a ComposableLambda, and a
    // composableLambdaInstance around that fails when invoked (Kotlin reads its arity as 2).
    internal val upgradeActionLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            val label = stringResource(StringResources.FIRMWARE_UPGRADE_ACTION)
            // The colour is fixed to textLight here, unlike the other action labels, so it ignores
            // the enclosing content colour.
            Text(
                 text = label,
                 color = textLight,
                 fontSize = 18.sp,
                 fontWeight = FontWeight.SemiBold,
            )
        }
}
