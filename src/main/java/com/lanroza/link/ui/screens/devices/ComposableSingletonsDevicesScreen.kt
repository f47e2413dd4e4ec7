/*
 * Provides two reusable composable lambdas for the devices screen. One is a 15sp semibold label
 * for the scene-switch notice action. The other is the content of the advanced-settings entry: a
 * row with a title at the start and a chevron at the end. Both ignore the layout scope they
 * receive, resolve their text through stringResource on each composition and take their colours
 * from the theme values.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textSecondary

/**
 * Kept as vals on an object so each lambda is built once and the same instance is shared by every
 * composition that uses it.
 */
object ComposableSingletonsDevicesScreenKt {
    // Plain composable lambdas: the compiler already wraps each one in a ComposableLambda, and a
    // composableLambdaInstance around that fails when invoked (Kotlin reads its arity as 2).
    internal val sceneSwitchNoticeActionLabel: @Composable (RowScope) -> Unit =
        @Composable { it: RowScope ->
            Text(
                 text = stringResource(StringResources.DEVICE_SCENE_SWITCH_NOTICE_ACTION),
                 fontSize = 15.sp,
                 fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * The ColumnScope argument is unused; the row fills the width with 16dp padding on every side.
     * SpaceBetween pushes the title to the start and the 20dp chevron to the end, and
     * CenterVertically lines up the 16sp text with the icon. The icon's null contentDescription
     * means accessibility services skip it, so the title is the only text announced for the row.
     */
    internal val advancedSettingsRowContent: @Composable (ColumnScope) -> Unit =
        @Composable { it: ColumnScope ->
            Row(
                 modifier = Modifier.fillMaxWidth().padding(16.dp),
                 horizontalArrangement = Arrangement.SpaceBetween,
                 verticalAlignment = Alignment.CenterVertically,
                 content = {
                    val title = stringResource(StringResources.DEVICE_DETAIL_ADVANCED_SETTINGS)
                    Text(
                         text = title,
                         color = textDark,
                         fontSize = 16.sp,
                    )
                    Icon(
                         painter = painterResource(R.drawable.ic_eq_chevron_right_svg),
                         contentDescription = null,
                         modifier = Modifier.size(20.dp),
                         tint = textSecondary,
                    )
                })
        }
}
