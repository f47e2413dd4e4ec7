/*
 * Holds button-label lambdas for the EQ direct configuration dialogs as object-level values, so
 * each lambda is created once and reused. Their RowScope receiver lets them go straight into a
 * Button content slot. Cancel and back use Medium weight, while confirm and save use SemiBold, all
 * at 18sp.
 */
package com.lanroza.link.ui.components.eq

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource

/**
 * EQ 直接配置对话框中按钮的文字内容
 */
internal object ComposableSingletonsEQDirectConfigComponents {
    /**
     * This value has the same text and style as globalGainCancelLabel and filterPickerCancelLabel.
     * They are separate values, so a style change must be repeated in each one.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_CANCEL), fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * This value renders the same COMMON_CONFIRM text and style as globalGainConfirmLabel and
     * filterPickerConfirmLabel, so keep all three in step when changing one.
     */
    internal val valueInputConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_CONFIRM), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val globalGainCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_CANCEL), fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }

    internal val globalGainConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_CONFIRM), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val filterPickerConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_CONFIRM), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val filterPickerCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_CANCEL), fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * Back and save follow the same Medium/SemiBold split as the cancel and confirm labels.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_BACK), fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringResources.COMMON_SAVE), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
