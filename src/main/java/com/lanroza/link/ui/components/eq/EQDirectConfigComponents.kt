package com.lanroza.link.ui.components.eq

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.models.eq.EqFilterType
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.components.eq.ComposableSingletonsEQDirectConfigComponents as Labels

/**
 * EQ 直接配置页的对话框：数值输入、滤波器类型、确认、保存方式与保存中。
 * The button labels come from ComposableSingletonsEQDirectConfigComponents.
 */
@Composable
private fun EQDialog(
    title: String,
    onDismiss: () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    confirmLabel: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title, color = textDark, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = primaryGold, contentColor = textLight),
                content = confirmLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
    )
}

/**
 * A number entry; the text goes back as typed, and the caller parses and clamps it.
 */
@Composable
fun EQValueInputDialog(
    title: String,
    helper: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit = Labels.cancelLabel,
    confirmLabel: @Composable RowScope.() -> Unit = Labels.valueInputConfirmLabel,
) {
    var text by remember { mutableStateOf("") }
    EQDialog(title, onDismiss, dismissLabel, confirmLabel, onConfirm = { onConfirm(text) }) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            placeholder = { Text(stringResource(StringResources.COMMON_ENTER_NUMBER)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        Text(text = helper, color = textSecondary, fontSize = 13.sp)
    }
}

@Composable
fun EQFilterPickerDialog(
    selected: EqFilterType,
    onDismiss: () -> Unit,
    onConfirm: (EqFilterType) -> Unit,
) {
    var choice by remember { mutableStateOf(selected) }
    EQDialog(
        title = stringResource(StringResources.EQ_DIRECT_FILTER_PICKER_TITLE),
        onDismiss = onDismiss,
        dismissLabel = Labels.filterPickerCancelLabel,
        confirmLabel = Labels.filterPickerConfirmLabel,
        onConfirm = { onConfirm(choice) },
    ) {
        EqFilterType.entries.forEach { type ->
            EQRadioRow(selected = type == choice, onClick = { choice = type }) {
                Text(text = stringResource(type.labelRes), color = textDark, fontSize = 16.sp)
                Text(text = stringResource(type.descriptionRes), color = textSecondary, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun EQConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    EQDialog(
        title = title,
        onDismiss = onDismiss,
        dismissLabel = Labels.cancelLabel,
        confirmLabel = { Text(text = confirmText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
        onConfirm = onConfirm,
    ) {
        Text(text = message, color = textSecondary, fontSize = 14.sp)
    }
}

/**
 * Save as a profile: cloud and local (recommended) or local only, with a name and description.
 */
@Composable
fun EQSaveMethodDialog(
    onBack: () -> Unit,
    onSave: (title: String, description: String, uploadToCloud: Boolean) -> Unit,
) {
    var uploadToCloud by remember { mutableStateOf(true) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    EQDialog(
        title = stringResource(StringResources.EQ_DIRECT_SAVE_METHOD_TITLE),
        onDismiss = onBack,
        dismissLabel = Labels.backLabel,
        confirmLabel = Labels.saveLabel,
        onConfirm = { onSave(title, description, uploadToCloud) },
    ) {
        EQRadioRow(selected = uploadToCloud, onClick = { uploadToCloud = true }) {
            Text(text = stringResource(StringResources.EQ_DIRECT_SAVE_METHOD_CLOUD_LOCAL), color = textDark, fontSize = 16.sp)
            Text(text = stringResource(StringResources.EQ_DIRECT_SAVE_RECOMMEND), color = primaryGold, fontSize = 12.sp)
        }
        EQRadioRow(selected = !uploadToCloud, onClick = { uploadToCloud = false }) {
            Text(text = stringResource(StringResources.EQ_DIRECT_SAVE_METHOD_LOCAL_ONLY), color = textDark, fontSize = 16.sp)
        }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            singleLine = true,
            placeholder = { Text(stringResource(StringResources.EQ_DIRECT_SAVE_NAME_PLACEHOLDER)) },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            placeholder = { Text(stringResource(StringResources.EQ_DIRECT_SAVE_DESC_PLACEHOLDER)) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Shown while the bands are written to the device; it has no buttons and cannot be dismissed.
 */
@Composable
fun EQSavingDialog() {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(text = stringResource(StringResources.COMMON_SAVING), color = textDark, fontSize = 20.sp) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = primaryGold)
                Text(
                    text = stringResource(StringResources.EQ_DIRECT_SAVE_STEP_APPLY),
                    color = textSecondary,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        },
    )
}

@Composable
private fun EQRadioRow(
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), content = content)
        // Color.Unspecified draws the radio drawables in their own colours.
        Icon(
            painter = painterResource(
                id = if (selected) R.drawable.ic_eq_mode_selected else R.drawable.ic_eq_save_radio_unselected
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
    }
}
