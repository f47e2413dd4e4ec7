/*
 * The device's advanced settings: the connected device's model, firmware version and serial, the
 * way to the firmware upgrade, a factory reset through its confirm, resetting and done sheet, and
 * the app version. In the dev flavor one more row opens the dialog that points the app at another
 * server.
 */
package com.lanroza.link.ui.screens.devices

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.BuildConfig
import com.lanroza.link.R
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaEnvironment
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundLight
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.textTertiary
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AdvancedSettingsScreen(navController: NavController) {
    val context = LocalContext.current
    val usbCommunication = remember(context) { UsbCommunication.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()
    HideBottomBarOnEnter(navController)

    // Model, firmware version and cache key, as readDeviceInfo gives them; null until read.
    var deviceInfo by remember { mutableStateOf<Triple<String?, String?, String?>?>(null) }
    val resetSheetState = remember { mutableStateOf(ResetSheetState.Confirm) }
    var isResetSheetVisible by remember { mutableStateOf(false) }
    var isDevEnvDialogVisible by remember { mutableStateOf(false) }
    val resetFailedMessage = stringResource(StringResources.DEVICE_RESET_FAILED)
    val spvNotConnectedMessage = stringResource(StringResources.DEVICE_SPV_NOT_CONNECTED)
    // The cache key is "vid:pid:serial:maker:product"; its third field is the serial.
    val serial = deviceInfo?.third?.split(':')?.getOrNull(2)?.takeIf { it.isNotBlank() }
        ?: stringResource(StringResources.DEVICE_DEFAULT_SERIAL)

    LaunchedEffect(usbCommunication) {
        deviceInfo = withContext(Dispatchers.IO) { readDeviceInfo(usbCommunication) }
    }

    Box(modifier = Modifier.fillMaxSize().background(backgroundLight)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            SubPageHeader(stringResource(StringResources.DEVICE_ADVANCED_SETTINGS_TITLE)) {
                navController.popBackStack()
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                SettingsCard {
                    DeviceInfoRow(stringResource(StringResources.DEVICE_ADVANCED_MODEL), deviceInfo?.first ?: "--")
                    DeviceInfoRow(stringResource(StringResources.DEVICE_ADVANCED_VERSION), deviceInfo?.second ?: "--")
                    DeviceInfoRow(stringResource(StringResources.DEVICE_ADVANCED_SERIAL), serial)
                }
                Spacer(modifier = Modifier.height(12.dp))
                SettingsCard {
                    SettingsActionRow(stringResource(StringResources.DEVICE_ADVANCED_FIRMWARE_UPGRADE)) {
                        navController.navigate(Screen.FirmwareUpgrade.route)
                    }
                    SettingsActionRow(stringResource(StringResources.DEVICE_ADVANCED_RESET_FACTORY)) {
                        resetSheetState.value = ResetSheetState.Confirm
                        isResetSheetVisible = true
                    }
                    // Only the dev flavor may point the app at another server.
                    if (LanroZaEnvironment.isDevFlavor) {
                        SettingsActionRow(stringResource(StringResources.DEV_ENV_DIALOG_TITLE)) {
                            isDevEnvDialogVisible = true
                        }
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = stringResource(StringResources.DEVICE_ADVANCED_VERSION_FOOTER, BuildConfig.VERSION_NAME),
                    modifier = Modifier.fillMaxWidth(),
                    color = textTertiary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        if (isResetSheetVisible) {
            ResetSheet(
                state = resetSheetState.value,
                onConfirm = {
                    resetSheetState.value = ResetSheetState.Resetting
                    coroutineScope.launch {
                        resetSpvDevice(context, resetFailedMessage, usbCommunication, spvNotConnectedMessage, resetSheetState)
                    }
                },
                onDismiss = { isResetSheetVisible = false }
            )
        }
    }

    if (isDevEnvDialogVisible) {
        DevEnvDialog(onDismiss = { isDevEnvDialogVisible = false })
    }
}

// Back arrow and centred title of a device sub-page.
@Composable
internal fun SubPageHeader(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 16.dp)
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(StringResources.COMMON_BACK),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(24.dp)
                .clickable(onClick = onBack),
            tint = textDark
        )
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = textDark,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) { content() }
    }
}

@Composable
private fun DeviceInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = textDark, fontSize = 16.sp)
        Text(text = value, color = textSecondary, fontSize = 15.sp)
    }
}

@Composable
private fun SettingsActionRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = textDark, fontSize = 16.sp)
        Image(
            painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
}

/**
 * The factory-reset sheet over a dimmed backdrop: Confirm asks, Resetting waits for the device,
 * Success acknowledges. Only Confirm and Success can be left.
 */
@Composable
private fun BoxScope.ResetSheet(state: ResetSheetState, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
    )
    Card(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (state) {
                ResetSheetState.Confirm -> {
                    ResetSheetText(R.drawable.ic_reset_confirm, StringResources.DEVICE_RESET_CONFIRM_TITLE, StringResources.DEVICE_RESET_CONFIRM_MESSAGE)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = backgroundLight, contentColor = textDark)
                        ) { ComposableSingletonsAdvancedSettingsScreenKt.cancelLabel(this) }
                        Button(
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = primaryGold, contentColor = textLight)
                        ) { ComposableSingletonsAdvancedSettingsScreenKt.resetConfirmLabel(this) }
                    }
                }
                ResetSheetState.Resetting -> {
                    CircularProgressIndicator(color = primaryGold)
                    Spacer(modifier = Modifier.height(16.dp))
                    ResetSheetText(null, StringResources.DEVICE_RESETTING_TITLE, StringResources.DEVICE_RESETTING_MESSAGE)
                }
                ResetSheetState.Success -> {
                    ResetSheetText(R.drawable.ic_reset_success, StringResources.DEVICE_RESET_SUCCESS_TITLE, StringResources.DEVICE_RESET_SUCCESS_MESSAGE)
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = primaryGold, contentColor = textLight)
                    ) { ComposableSingletonsAdvancedSettingsScreenKt.resetSuccessAckLabel(this) }
                }
            }
        }
    }
}

@Composable
private fun ResetSheetText(iconRes: Int?, titleRes: Int, messageRes: Int) {
    if (iconRes != null) {
        Image(painter = painterResource(id = iconRes), contentDescription = null, modifier = Modifier.size(56.dp))
        Spacer(modifier = Modifier.height(12.dp))
    }
    Text(text = stringResource(titleRes), color = textDark, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(8.dp))
    Text(text = stringResource(messageRes), color = textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    Spacer(modifier = Modifier.height(20.dp))
}

/**
 * Dev flavor only: shows the current, default and flavor values, and saves an entered server
 * address as the override, or resets to the default.
 */
@Composable
private fun DevEnvDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val baseUrl by LanroZaEnvironment.baseUrl.collectAsState()
    var input by remember { mutableStateOf(if (LanroZaEnvironment.isOverridden) baseUrl else "") }
    val appliedMessage = stringResource(StringResources.DEV_ENV_APPLY_SUCCESS)
    val resetMessage = stringResource(StringResources.DEV_ENV_RESET_SUCCESS)
    val invalidMessage = stringResource(StringResources.DEV_ENV_INVALID_INPUT)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(StringResources.DEV_ENV_DIALOG_TITLE)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${stringResource(StringResources.DEV_ENV_CURRENT_LABEL)}: $baseUrl", fontSize = 14.sp)
                Text("${stringResource(StringResources.DEV_ENV_DEFAULT_LABEL)}: ${LanroZaEnvironment.defaultBaseUrl}", fontSize = 14.sp)
                Text("${stringResource(StringResources.DEV_ENV_FLAVOR_LABEL)}: ${LanroZaEnvironment.flavorName}", fontSize = 14.sp)
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text(stringResource(StringResources.DEV_ENV_INPUT_LABEL)) },
                    placeholder = { Text(stringResource(StringResources.DEV_ENV_INPUT_HINT)) },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // An empty address is refused by the override itself.
                runCatching { LanroZaEnvironment.setOverride(context, input) }
                    .onSuccess {
                        Toast.makeText(context, appliedMessage, Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                    .onFailure { Toast.makeText(context, invalidMessage, Toast.LENGTH_SHORT).show() }
            }) { ComposableSingletonsAdvancedSettingsScreenKt.devEnvSaveLabel(this) }
        },
        dismissButton = {
            Row {
                TextButton(onClick = {
                    LanroZaEnvironment.clearOverride(context)
                    Toast.makeText(context, resetMessage, Toast.LENGTH_SHORT).show()
                    onDismiss()
                }) { ComposableSingletonsAdvancedSettingsScreenKt.devEnvResetLabel(this) }
                TextButton(onClick = onDismiss) { Text(stringResource(StringResources.DEV_ENV_CANCEL)) }
            }
        }
    )
}
