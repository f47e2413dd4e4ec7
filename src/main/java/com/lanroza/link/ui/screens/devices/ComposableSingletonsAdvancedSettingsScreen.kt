/*
 * Supplies fixed composable button labels for the advanced settings screen. Each val is a lambda
 * that ignores its RowScope argument and draws one Text, with the string looked up through
 * stringResource on every composition. The reset and cancel labels use 18sp and the
 * developer-environment labels use 16sp, all at medium weight.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource

/**
 * Holding the lambdas as vals on an object means each one is created once, and the same instance
 * is reused on every recomposition.
 */
object ComposableSingletonsAdvancedSettingsScreenKt {
    // Plain composable lambdas: the compiler already wraps each one in a ComposableLambda, and a
    // composableLambdaInstance around that fails when invoked (Kotlin reads its arity as 2).
    internal val resetSuccessAckLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            Text(
                 text = stringResource(StringResources.DEVICE_RESET_SUCCESS_ACK),
                 fontSize = 18.sp,
                 fontWeight = FontWeight.Medium,
            )
        }

    /**
     * Same 18sp medium style as the success acknowledgement, so the confirm and cancel buttons of
     * the reset flow look alike.
     */
    internal val resetConfirmLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            Text(
                 text = stringResource(StringResources.DEVICE_RESET_CONFIRM_ACTION),
                 fontSize = 18.sp,
                 fontWeight = FontWeight.Medium,
            )
        }

    /**
     * Uses the shared cancel string rather than one specific to reset.
     */
    internal val cancelLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            Text(
                 text = stringResource(StringResources.COMMON_CANCEL),
                 fontSize = 18.sp,
                 fontWeight = FontWeight.Medium,
            )
        }

    /**
     * Developer-environment labels drop to 16sp, smaller than the 18sp reset and cancel labels
     * above.
     */
    internal val devEnvResetLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            Text(
                 text = stringResource(StringResources.DEV_ENV_RESET),
                 fontSize = 16.sp,
                 fontWeight = FontWeight.Medium,
            )
        }

    internal val devEnvSaveLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            Text(
                 text = stringResource(StringResources.DEV_ENV_SAVE),
                 fontSize = 16.sp,
                 fontWeight = FontWeight.Medium,
            )
        }
}
