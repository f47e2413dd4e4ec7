/*
 * Shows the firmware upgrade screen for the connected USB device. On entry it reads the device's
 * product name and firmware version, takes the first catalog OTA entry with both a version and a
 * file, and fills the version, date and release-notes card. The upgrade button passes the chosen
 * OTA config, plain localized strings and the screen's own State objects to runFirmwareUpgrade, so
 * anything written through those states shows on screen. Device write progress arrives separately
 * through the USB event listener and fills the upper part of the progress ring. The helpers below
 * download the package into the cache directory, reopen the upgrade connection through timed
 * single attempts, format sizes and turn exception messages into localized toasts.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.R
import com.lanroza.link.communication.listener.CommunicationListener
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaCatalogApi
import com.lanroza.link.network.LanroZaOtaConfig
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundLight
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.textTertiary
import com.lanroza.link.ui.theme.trackInactive
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Exception messages that double as keys: showUpgradeFailure compares an exception's message with
 * these exactly, or by prefix for the write and HTTP texts, to choose a localized toast, so each
 * text here must match the thrown message character for character.
 */
private const val ERROR_UPGRADE_CONNECTION_UNAVAILABLE = "USB upgrade connection unavailable"
private const val ERROR_SPV_HANDSHAKE_FAILED = "SPV handshake failed"
private const val ERROR_PARSE_FIRMWARE_PACKAGE = "Failed to parse firmware package"
private const val ERROR_FIRMWARE_PATH_EMPTY = "Firmware path is empty"
private const val ERROR_WRITE_FIRMWARE_PAYLOAD_PREFIX = "Failed to write firmware payload index"
private const val ERROR_FIRMWARE_PACKAGE_EMPTY = "Firmware package contains no payload"
private const val ERROR_DOWNLOAD_URL_EMPTY = "Firmware download URL is empty"
private const val ERROR_DOWNLOAD_HTTP_PREFIX = "Firmware download failed: HTTP "
private const val ERROR_DOWNLOAD_EMPTY_BODY = "Firmware download failed: empty response body"
private const val ERROR_DOWNLOAD_EMPTY_FILE = "Downloaded firmware file is empty"

/**
 * Progress fractions on a 0..1 scale; the USB event listener maps device write percent into the
 * range from UPGRADE_PROGRESS_START to 1, so a device report of 0 % already shows as 20 %.
 */
private const val DOWNLOAD_PROGRESS_START = 0.02f
private const val UPGRADE_PROGRESS_START = 0.20f
private const val DOWNLOAD_PROGRESS_END = 0.18f

@Composable
fun FirmwareUpgradeScreen(
    navController: NavController
) {
    val context = LocalContext.current
    // Keyed on context so the same UsbCommunication instance is reused across recompositions and
    // is looked up again only if the context changes.
    val usbCommunication = remember(context) { UsbCommunication.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()
    // One HTTP client kept for the life of this screen's composition and handed to every download
    // started from the button.
    val okHttpClient = remember { OkHttpClient() }
    // Read on each composition but used only when the release notes are loaded below.
    val currentLanguageTag = AppLanguageManager.getCurrentLanguageTag(context)

    val scrollState = rememberScrollState()
    HideBottomBarOnEnter(navController)

    // Several states exist both as State objects and as delegated vars: the UI reads the vars,
    // while the State objects themselves go to runFirmwareUpgrade so values written through them
    // recompose this screen.
    val isUpgradingState = remember { mutableStateOf(false) }
    var isUpgrading by isUpgradingState
    val isSuccessState = remember { mutableStateOf(false) }
    var isSuccess by isSuccessState
    val currentVersionState = remember { mutableStateOf("") }
    var currentVersion by currentVersionState
    // Set only by the catalog lookup; it equals currentVersion when no usable OTA entry is found
    // or the lookup fails.
    var latestVersion by remember { mutableStateOf("") }
    val fileSizeState = remember { mutableStateOf("--") }
    var fileSize by fileSizeState
    var releaseDate by remember { mutableStateOf("--") }
    var releaseNotes by remember { mutableStateOf<List<String>>(emptyList()) }
    // The OTA entry the button installs; while it is null canStartUpgrade is false and no button
    // is shown.
    var latestOta by remember { mutableStateOf<LanroZaOtaConfig?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var loadErrorMessage by remember { mutableStateOf<String?>(null) }
    val progressState = remember { mutableStateOf(0f) }
    var progress by progressState
    val stageTextState = remember { mutableStateOf("") }
    var stageText by stageTextState
    // Localized texts are resolved up front and handed on as plain strings, because the Toast
    // calls, the catalog lookup and the upgrade coroutine use them outside this composable's body.
    val fetchFailedMessage = stringResource(StringResources.FIRMWARE_UPGRADE_FETCH_FAILED)
    val spvNotConnectedMessage = stringResource(StringResources.DEVICE_SPV_NOT_CONNECTED)
    val upgradeFailedPathEmptyMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_PATH_EMPTY)
    val upgradeFailedConnectionUnavailableMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_CONNECTION_UNAVAILABLE)
    val upgradeFailedEnterUpgradeModeMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_ENTER_UPGRADE_MODE_FAILED)
    val upgradeFailedPackageParseMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_PACKAGE_PARSE_FAILED)
    val upgradeFailedPackageEmptyMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_PACKAGE_EMPTY)
    val upgradeFailedWriteMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_WRITE_FAILED)
    val upgradeFailedDefaultMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_DEFAULT)
    val upgradeFailedDownloadUrlEmptyMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_DOWNLOAD_URL_EMPTY)
    val upgradeFailedDownloadEmptyBodyMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_DOWNLOAD_EMPTY_BODY)
    val upgradeFailedDownloadEmptyFileMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_DOWNLOAD_EMPTY_FILE)
    val spvUpgradeReconnectFailedMessage = stringResource(StringResources.FIRMWARE_UPGRADE_ERROR_RECONNECT_FAILED)
    val firmwareUpgradeDoNotDisconnectMessage = stringResource(StringResources.FIRMWARE_UPGRADE_DO_NOT_DISCONNECT)
    val firmwareUpgradeStageDownloading = stringResource(StringResources.FIRMWARE_UPGRADE_STAGE_DOWNLOADING)
    val firmwareUpgradeStagePreparing = stringResource(StringResources.FIRMWARE_UPGRADE_STAGE_PREPARING)
    val firmwareUpgradeStageReconnecting = stringResource(StringResources.FIRMWARE_UPGRADE_STAGE_RECONNECTING)
    val firmwareUpgradeStageWriting = stringResource(StringResources.FIRMWARE_UPGRADE_STAGE_WRITING)
    val firmwareUpgradeStageFinishing = stringResource(StringResources.FIRMWARE_UPGRADE_STAGE_FINISHING)

    // Runs when the screen enters composition and again only if the context changes; the also
    // block clears isLoading on both the success and the failure path.
    LaunchedEffect(context) {
        isLoading = true
        loadErrorMessage = null
        // The USB product name serves as the device model for the catalog lookup; a blank name
        // becomes null.
        val usbDeviceName = usbCommunication.getProductName()?.takeIf { it.isNotBlank() }
        // The version query runs on the IO dispatcher; an exception, null or blank result keeps
        // the previous currentVersion, which starts as an empty string.
        currentVersion = withContext(Dispatchers.IO) { runCatching { usbCommunication.getSpvFirmwareVersion() }.getOrNull() }
            ?.takeIf { it.isNotBlank() } ?: currentVersion
        // Entries missing a version or a file are skipped; if none qualifies, selectedOta is null
        // rather than a failure.
        runCatching {
            LanroZaCatalogApi.getOtaConfigsForDeviceModel(usbDeviceName)
                .firstOrNull { it.version.isNotBlank() && it.file.isNotBlank() }
        }.onSuccess { selectedOta ->
            latestOta = selectedOta
            // With no usable entry, latestVersion falls back to currentVersion and latestOta stays
            // null, so the version lines show the same value and the button stays hidden.
            latestVersion = selectedOta?.version?.takeIf { it.isNotBlank() } ?: currentVersion
            releaseDate = selectedOta?.releaseDate() ?: "--"
            releaseNotes = selectedOta?.releaseNotes(currentLanguageTag).orEmpty()
            // Reset to the placeholder here; fileSizeState is also handed to runFirmwareUpgrade.
            fileSize = "--"
        }.onFailure { error ->
            latestOta = null
            latestVersion = currentVersion
            releaseDate = "--"
            releaseNotes = emptyList()
            fileSize = "--"
            // The raw exception message is shown in the card; the localized fetch-failed text is
            // used only when that message is null.
            loadErrorMessage = error.message ?: fetchFailedMessage
        }.also {
            isLoading = false
        }
    }

    DisposableEffect(usbCommunication) {
        // The listener reads isUpgrading and progress through their State delegates, so it sees
        // current values without being registered again; reports arriving while no upgrade runs
        // are ignored.
        usbCommunication.setEventListener { percent ->
            if (isUpgrading) {
                // Device-reported write progress fills the range after the download phase
                val normalized = percent.coerceIn(0, 100) / 100f
                // Example: percent 50 gives 0.5, mapped to 0.20 + 0.5 × 0.80 = 0.60; percent 150
                // is clamped to 100 and maps to 1.0.
                val mapped = (UPGRADE_PROGRESS_START + normalized * (1f - UPGRADE_PROGRESS_START)).coerceIn(0f, 1f)
                // Progress only moves forward, so a late or lower report from the device never
                // shrinks the ring.
                if (mapped > progress) {
                    progress = mapped
                }
            }
        }
        onDispose {
            // Clearing the listener when the screen leaves composition stops device events from
            // writing into this screen's state.
            usbCommunication.setEventListener(null)
        }
    }

    // True only when both versions are known and compareFirmwareVersions(current, latest) is zero
    // or positive; a blank version on either side, or a finished upgrade, keeps it false.
    val isAlreadyLatest = !isSuccess &&
        currentVersion.isNotBlank() &&
        latestVersion.isNotBlank() &&
        LanroZaCatalogApi.compareFirmwareVersions(currentVersion, latestVersion) >= 0
    val firmwareVersionHistoryLabel = stringResource(StringResources.FIRMWARE_UPGRADE_RELEASE_NOTES_TITLE)
    // The button needs an OTA entry that isAlreadyLatest does not rule out.
    val canStartUpgrade = !isAlreadyLatest && latestOta != null

    // While an upgrade runs, the system back gesture is consumed and only a warning toast appears;
    // otherwise the handler is disabled and back works normally.
    BackHandler(enabled = isUpgrading) {
        Toast.makeText(context, firmwareUpgradeDoNotDisconnectMessage, Toast.LENGTH_SHORT).show()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(24.dp))
            .background(backgroundLight)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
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
                    .clickable {
                        // The on-screen back arrow follows the same rule as BackHandler, so
                        // neither back path leaves the screen mid-upgrade.
                        if (isUpgrading) {
                            Toast.makeText(context, firmwareUpgradeDoNotDisconnectMessage, Toast.LENGTH_SHORT).show()
                        } else {
                            navController.popBackStack()
                        }
                    },
                tint = textDark
            )
            Text(
                text = stringResource(StringResources.DEVICE_ADVANCED_FIRMWARE_UPGRADE),
                modifier = Modifier.align(Alignment.Center),
                color = textDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Image(
                painter = painterResource(id = R.drawable.ic_firmware_release_notes),
                contentDescription = firmwareVersionHistoryLabel,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(24.dp)
                    .clickable { navController.navigate(Screen.FirmwareVersionHistory.route) }
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
        ) {
            Spacer(modifier = Modifier.height(40.dp))

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Order matters: success outranks the upgrading ring, and the rocket image shows
                // only when neither flag is set.
                when {
                    isSuccess -> {
                        Image(
                            painter = painterResource(id = R.drawable.ic_reset_success),
                            contentDescription = stringResource(StringResources.FIRMWARE_UPGRADE_SUCCESS),
                            modifier = Modifier.size(80.dp)
                        )
                    }

                    isUpgrading -> {
                        FirmwareUpdatingIndicator(
                            progress = progress,
                            stageText = stageText
                        )
                    }

                    else -> {
                        Image(
                            painter = painterResource(id = R.drawable.ic_firmware_rocket),
                            contentDescription = null,
                            modifier = Modifier.size(80.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            if (isSuccess) {
                Text(
                    text = stringResource(StringResources.FIRMWARE_UPGRADE_SUCCESS),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = primaryGold,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(StringResources.FIRMWARE_UPGRADE_ALREADY_LATEST),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(10.dp))
                // After success this line shows latestVersion, the catalog version of the
                // installed package, rather than currentVersion.
                Text(
                    text = buildAnnotatedString {
                        append(stringResource(StringResources.FIRMWARE_UPGRADE_CURRENT_VERSION))
                        append(latestVersion.ifBlank { "--" })
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textSecondary,
                    fontSize = 16.sp
                )
            } else {
                Text(
                    text = buildAnnotatedString {
                        append(stringResource(StringResources.FIRMWARE_UPGRADE_LATEST_VERSION))
                        withStyle(
                            SpanStyle(fontWeight = FontWeight.SemiBold)
                        ) {
                            append(latestVersion.ifBlank { "--" })
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textDark,
                    fontSize = 20.sp
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = buildAnnotatedString {
                        append(stringResource(StringResources.FIRMWARE_UPGRADE_CURRENT_VERSION))
                        append(currentVersion.ifBlank { "--" })
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textSecondary,
                    fontSize = 16.sp
                )
                if (isAlreadyLatest) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = stringResource(StringResources.FIRMWARE_UPGRADE_ALREADY_LATEST),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = primaryGold,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            Spacer(modifier = Modifier.height(26.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = backgroundWhite)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text(
                        text = stringResource(StringResources.FIRMWARE_UPGRADE_RELEASE_NOTES_TITLE),
                        color = textDark,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // Loading outranks the error, and the error outranks the metadata rows, so a
                    // failed lookup never shows version, size or date values.
                    when {
                        isLoading -> {
                            Text(
                                text = stringResource(StringResources.COMMON_LOADING),
                                color = textSecondary,
                                fontSize = 16.sp
                            )
                        }
                        loadErrorMessage != null -> {
                            Text(
                                text = loadErrorMessage ?: "",
                                color = textSecondary,
                                fontSize = 16.sp
                            )
                        }
                        else -> {
                            MetaRow(label = stringResource(StringResources.FIRMWARE_UPGRADE_VERSION_LABEL), value = latestVersion.ifBlank { "--" })
                            Spacer(modifier = Modifier.height(12.dp))
                            MetaRow(label = stringResource(StringResources.FIRMWARE_UPGRADE_FILE_SIZE_LABEL), value = fileSize)
                            Spacer(modifier = Modifier.height(12.dp))
                            MetaRow(label = stringResource(StringResources.FIRMWARE_UPGRADE_RELEASE_DATE_LABEL), value = releaseDate)
                            Spacer(modifier = Modifier.height(14.dp))

                            // An empty notes list, as after a failed lookup or an entry without
                            // notes, shows a single no-records line.
                            if (releaseNotes.isEmpty()) {
                                Text(
                                    text = stringResource(StringResources.FIRMWARE_UPGRADE_NO_RECORDS),
                                    color = textTertiary,
                                    fontSize = 14.sp
                                )
                            } else {
                                releaseNotes.forEach { note ->
                                    BulletRow(note)
                                    Spacer(modifier = Modifier.height(10.dp))
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
        }

        // The button appears only when idle, with a finished, error-free lookup and an installable
        // entry; it disappears as soon as isUpgrading is set, so a second upgrade cannot be
        // started from it meanwhile.
        if (!isUpgrading && !isSuccess && !isLoading && loadErrorMessage == null && canStartUpgrade) {
            Button(
                onClick = {
                    val upgradeConfig = latestOta ?: return@Button

                    coroutineScope.launch {
                        // Download, update mode, ODT reconnect and write, in that order.
                        runFirmwareUpgrade(
                            stageDownloading = firmwareUpgradeStageDownloading,
                            usbCommunication = usbCommunication,
                            isUpgradingState = isUpgradingState,
                            isSuccessState = isSuccessState,
                            upgradeStageText = stageTextState,
                            progressFraction = progressState,
                            spvNotConnectedMessage = spvNotConnectedMessage,
                            context = context,
                            httpClient = okHttpClient,
                            ota = upgradeConfig,
                            stagePreparing = firmwareUpgradeStagePreparing,
                            stageReconnecting = firmwareUpgradeStageReconnecting,
                            firmwareReconnectFailedMessage = spvUpgradeReconnectFailedMessage,
                            stageWriting = firmwareUpgradeStageWriting,
                            stageFinishing = firmwareUpgradeStageFinishing,
                            fileSize = fileSizeState,
                            currentVersion = currentVersionState,
                            firmwarePathEmptyMessage = upgradeFailedPathEmptyMessage,
                            upgradeConnectionUnavailableMessage = upgradeFailedConnectionUnavailableMessage,
                            enterUpgradeModeFailedMessage = upgradeFailedEnterUpgradeModeMessage,
                            firmwarePackageParseFailedMessage = upgradeFailedPackageParseMessage,
                            firmwarePackageEmptyMessage = upgradeFailedPackageEmptyMessage,
                            firmwareWriteFailedMessage = upgradeFailedWriteMessage,
                            firmwareDownloadUrlEmptyMessage = upgradeFailedDownloadUrlEmptyMessage,
                            firmwareUpgradeFailedMessage = upgradeFailedDefaultMessage,
                            firmwareDownloadEmptyBodyMessage = upgradeFailedDownloadEmptyBodyMessage,
                            firmwareDownloadEmptyFileMessage = upgradeFailedDownloadEmptyFileMessage
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryGold)
            ) {
                ComposableSingletonsFirmwareUpgradeScreenKt.upgradeActionLabel(this)
            }
        }
    }
}

/**
 * Lays out a label and value pair; the label sits in a fixed 88 dp, end-aligned column so the
 * values of successive rows start at the same x.
 */
@Composable
internal fun MetaRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(88.dp),
            color = textDark,
            fontSize = 16.sp,
            textAlign = TextAlign.End
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = value,
            color = textDark,
            fontSize = 16.sp
        )
    }
}

/**
 * Draws one release note after a bullet; weight(1f) gives the note the remaining width so long
 * text wraps beside the bullet, which stays aligned with the first line.
 */
@Composable
internal fun BulletRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "•",
            color = textTertiary,
            fontSize = 16.sp
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = textTertiary,
            fontSize = 14.sp
        )
    }
}

/**
 * Circular progress ring with the percentage and stage text in its centre; progress outside 0..1
 * is clamped before both drawing and rounding.
 */
@Composable
private fun FirmwareUpdatingIndicator(
    progress: Float,
    stageText: String
) {
    val safeProgress = progress.coerceIn(0f, 1f)
    // Example: progress 0.604 gives 60.4, shown as 60 percent.
    val percent = (safeProgress * 100f).roundToInt()
    val trackColor = trackInactive
    val progressColor = primaryGold
    val updatingText = stringResource(StringResources.FIRMWARE_UPGRADE_UPDATING)

    Box(
        modifier = Modifier.size(170.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidth = 10.dp.toPx()
            val stroke = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round
            )

            // The full circle is drawn first as the track and the progress arc on top; both start
            // at -90 degrees, the 12 o'clock position, and run clockwise.
            drawArc(
                color = trackColor,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                style = stroke
            )

            // The sweep grows with progress: 0.60 gives 216 degrees and 1.0 closes the circle.
            drawArc(
                color = progressColor,
                startAngle = -90f,
                sweepAngle = 360f * safeProgress,
                useCenter = false,
                style = stroke
            )
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(StringResources.FIRMWARE_UPGRADE_PROGRESS_PERCENT, percent),
                color = primaryGold,
                fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(6.dp))
            // A blank stage text falls back to the generic updating label.
            Text(
                text = stageText.ifBlank { updatingText },
                color = textDark,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Streams the package at url into a new file under cacheDir, reports progress on the main thread
 * and returns that file. Blocking OkHttp I/O runs on the IO dispatcher, and a blank URL, a status
 * outside 200..299, a missing body or an empty result each throw IOException with one of the
 * message constants, which showUpgradeFailure maps to localized text.
 */
internal suspend fun downloadFirmwarePackage(
    cacheDir: File,
    client: okhttp3.OkHttpClient,
    url: String,
    onProgress: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit
): File = withContext(Dispatchers.IO) {
    if (url.isBlank()) {
        throw IOException(ERROR_DOWNLOAD_URL_EMPTY)
    }
    val request = Request.Builder().url(url).build()
    // execute() blocks this IO thread until the response arrives; use closes the response, and
    // with it the body stream, on every path including thrown errors.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw IOException("$ERROR_DOWNLOAD_HTTP_PREFIX${response.code}")
        }
        val responseBody = response.body
            ?: throw IOException(ERROR_DOWNLOAD_EMPTY_BODY)
        // A millisecond timestamp in the name keeps repeated downloads from overwriting each
        // other; the extension comes from the URL path.
        val target = File(cacheDir, "spv_upgrade_${System.currentTimeMillis()}${guessFirmwareExtension(url)}")
        // contentLength is -1 when the server sends no length; totalBytes > 0 then fails in the
        // loop and no progress is reported at all.
        val totalBytes = responseBody.contentLength()
        try {
            responseBody.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var downloadedBytes = 0L
                    var lastReportedBytes = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // Report on completion or at most once per 64 KiB
                        if (totalBytes > 0 && (downloadedBytes == totalBytes || downloadedBytes - lastReportedBytes >= 64 * 1024L)) {
                            // Spacing is measured from the last report, not from fixed marks: if
                            // every read fills the 8 KiB buffer, a 200 KiB body reports at 64, 128
                            // and 192 KiB, then at 200 KiB when downloadedBytes equals totalBytes.
                            lastReportedBytes = downloadedBytes
                            // The callback runs on the main thread, where Compose state can be
                            // written, and the read loop waits for it to finish before reading on.
                            withContext(Dispatchers.Main.immediate) {
                                onProgress(downloadedBytes, totalBytes)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // A download that fails or is cancelled midway leaves no partial package behind.
            target.delete()
            // Rethrown unchanged after cleanup, so cancellation and I/O errors still reach the
            // caller.
            throw e
        }
        // A successful response with a zero-length body passes the loop untouched, so the file is
        // checked here and removed before failing.
        if (!target.exists() || target.length() <= 0L) {
            target.delete()
            throw IOException(ERROR_DOWNLOAD_EMPTY_FILE)
        }
        target
    }
}

/**
 * Repeats single open attempts until one succeeds or timeoutMs has passed since the start. Time is
 * checked before each attempt, so the last one may run past the limit: if every attempt times out
 * at 1.2 s and is followed by the 250 ms pause, attempts begin at 0, 1.45, 2.9, 4.35, 5.8 and 7.25
 * s, six in all, and failure comes near 8.7 s.
 */
internal suspend fun reconnectSpvUpgradeConnection(
    usbCommunication: UsbCommunication,
    failureMessage: String,
    timeoutMs: Long = 8_000L,
    attemptTimeoutMs: Long = 1_200L
) {
    val startTime = System.currentTimeMillis()
    while (System.currentTimeMillis() - startTime < timeoutMs) {
        val connected = openSpvUpgradeConnectionOnce(
            usbCommunication = usbCommunication,
            timeoutMs = attemptTimeoutMs
        )
        if (connected) {
            return
        }
        // Short pause so failed attempts are not retried back to back.
        delay(250)
    }
    // restoreSpvRuntimeConnectionValidation is called before giving up; the thrown message is the
    // localized failureMessage, which matches no error constant, so showUpgradeFailure displays it
    // as it is.
    usbCommunication.restoreSpvRuntimeConnectionValidation()
    throw IOException(failureMessage)
}

/**
 * Makes one attempt to open the upgrade connection and suspends until the timeout fires with
 * false, the worker thread fails with false, or the open listener answers. The listener receives
 * the same replied flag, Handler and continuation as the other two paths, so only the first answer
 * resumes the coroutine.
 */
private suspend fun openSpvUpgradeConnectionOnce(
    usbCommunication: UsbCommunication,
    timeoutMs: Long
): Boolean = suspendCancellableCoroutine { continuation ->
    val replied = AtomicBoolean(false)
    // A fresh Handler per attempt means removeCallbacksAndMessages(null) in the resume helper
    // clears only this attempt's timeout, not other work on the main thread.
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var timeoutRunnable: Runnable

    fun resumeOnce(value: Boolean) = openSpvUpgradeConnectionOnceResume(replied, mainHandler, continuation, value)

    timeoutRunnable = Runnable {
        resumeOnce(false)
    }
    // Posted before the worker starts, so an open call that never returns still ends the attempt
    // after timeoutMs.
    mainHandler.postDelayed(timeoutRunnable, timeoutMs)

    // The open call runs on its own thread, so however long it takes, neither the main thread nor
    // the caller's dispatcher is held up.
    val workerThread = thread(name = "SpvUpgradeReconnect", start = true) {
        runCatching {
            // Only a thrown exception resumes from here; a normal return leaves the result to the
            // listener or the timeout.
            usbCommunication.openSpvUpgradeCommunication(SpvUpgradeOpenListener(replied, mainHandler, continuation))
        }.onFailure {
            resumeOnce(false)
        }
    }

    // When the caller is cancelled, the pending timeout is removed and the worker thread is
    // interrupted.
    continuation.invokeOnCancellation {
        mainHandler.removeCallbacks(timeoutRunnable)
        workerThread.interrupt()
    }
}

// The first answer wins: it clears the pending timeout and resumes the waiting reconnect.
internal fun openSpvUpgradeConnectionOnceResume(
    replied: AtomicBoolean,
    mainHandler: Handler,
    continuation: CancellableContinuation<Boolean>,
    value: Boolean
) {
    // compareAndSet lets exactly one caller through while the timeout, worker and listener race on
    // different threads; every later call does nothing.
    if (replied.compareAndSet(false, true)) {
        mainHandler.removeCallbacksAndMessages(null)
        // A continuation already cancelled by the caller is not resumed.
        if (continuation.isActive) {
            continuation.resume(value)
        }
    }
}

/**
 * Takes the extension of the last path segment, ignoring the query string, and falls back to .bin;
 * for example a URL ending in /pkg/spv_2.1.zip?sig=x gives .zip, and one ending in /download gives
 * .bin.
 */
private fun guessFirmwareExtension(url: String): String {
    val cleanUrl = url.substringBefore('?')
    val fileName = cleanUrl.substringAfterLast('/', "")
    val extension = fileName.substringAfterLast('.', "")
    return if (extension.isNotBlank()) {
        ".$extension"
    } else {
        ".bin"
    }
}

/**
 * Formats a byte count in 1024-based units; zero or negative counts, such as an unknown length of
 * -1, show as --. Example: 1536 bytes gives 1.5 KB and 3145728 bytes gives 3.00 MB.
 */
internal fun formatFirmwareSize(bytes: Long): String {
    if (bytes <= 0L) return "--"
    val sizeKb = bytes / 1024.0
    // The switch to MB happens at 1024 KB, so 1048575 bytes still reads 1024.0 KB; String.format
    // uses the default locale, so the decimal separator follows the device language.
    return if (sizeKb >= 1024.0) {
        String.format("%.2f MB", sizeKb / 1024.0)
    } else {
        String.format("%.1f KB", sizeKb)
    }
}

/**
 * Turns an upgrade exception into a localized toast by its message: exact matches against the
 * constants first, then the write and HTTP prefixes and the remaining download texts; any other
 * message is shown as it is, and defaultMessage is used when the message is null.
 */
internal fun showUpgradeFailure(
    pathEmptyMessage: String,
    connectionUnavailableMessage: String,
    handshakeFailedMessage: String,
    parseFailedMessage: String,
    payloadEmptyMessage: String,
    writeFailedMessage: String,
    urlEmptyMessage: String,
    context: Context,
    defaultMessage: String,
    emptyBodyMessage: String,
    emptyFileMessage: String,
    e: Throwable
) {
    val message = when (e.message) {
        ERROR_FIRMWARE_PATH_EMPTY -> pathEmptyMessage
        ERROR_UPGRADE_CONNECTION_UNAVAILABLE -> connectionUnavailableMessage
        ERROR_SPV_HANDSHAKE_FAILED -> handshakeFailedMessage
        ERROR_PARSE_FIRMWARE_PACKAGE -> parseFailedMessage
        ERROR_FIRMWARE_PACKAGE_EMPTY -> payloadEmptyMessage
        else -> when {
            // Matched by startsWith, so any text after the write prefix still maps to the
            // write-failed message.
            e.message?.startsWith(ERROR_WRITE_FIRMWARE_PAYLOAD_PREFIX) == true -> writeFailedMessage
            e.message == ERROR_DOWNLOAD_URL_EMPTY -> urlEmptyMessage
            // Example: "Firmware download failed: HTTP 404" leaves 404, which fills the localized
            // HTTP template; a non-numeric remainder falls back to defaultMessage.
            e.message?.startsWith(ERROR_DOWNLOAD_HTTP_PREFIX) == true -> {
                e.message.orEmpty().removePrefix(ERROR_DOWNLOAD_HTTP_PREFIX).toIntOrNull()?.let { code ->
                    context.getString(StringResources.FIRMWARE_UPGRADE_ERROR_DOWNLOAD_HTTP, code)
                } ?: defaultMessage
            }
            e.message == ERROR_DOWNLOAD_EMPTY_BODY -> emptyBodyMessage
            e.message == ERROR_DOWNLOAD_EMPTY_FILE -> emptyFileMessage
            else -> e.message ?: defaultMessage
        }
    }
    Toast.makeText(
        context,
        message,
        Toast.LENGTH_SHORT
    ).show()
}
