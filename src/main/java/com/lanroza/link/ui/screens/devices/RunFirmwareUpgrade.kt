/*
 * Runs one firmware upgrade from a coroutine and writes its progress into Compose states that the
 * caller observes. It marks the upgrade session active and checks the SPV link. It then downloads
 * the package into the cache directory, enters update mode, waits, reconnects and writes the file,
 * moving the stage text and progress fraction forward at each step. The downloaded file is deleted
 * whether or not the later steps succeed. On success the states show completion, while on failure
 * they are reset, the session is closed, runtime validation is restored and the error goes to
 * showUpgradeFailure.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaOtaConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

internal suspend fun runFirmwareUpgrade(
    stageDownloading: String,
    usbCommunication: UsbCommunication,
    isUpgradingState: MutableState<Boolean>,
    isSuccessState: MutableState<Boolean>,
    upgradeStageText: MutableState<String>,
    progressFraction: MutableState<Float>,
    spvNotConnectedMessage: String,
    context: Context,
    httpClient: OkHttpClient,
    ota: LanroZaOtaConfig,
    stagePreparing: String,
    stageReconnecting: String,
    firmwareReconnectFailedMessage: String,
    stageWriting: String,
    stageFinishing: String,
    fileSize: MutableState<String>,
    currentVersion: MutableState<String>,
    firmwarePathEmptyMessage: String,
    upgradeConnectionUnavailableMessage: String,
    enterUpgradeModeFailedMessage: String,
    firmwarePackageParseFailedMessage: String,
    firmwarePackageEmptyMessage: String,
    firmwareWriteFailedMessage: String,
    firmwareDownloadUrlEmptyMessage: String,
    firmwareUpgradeFailedMessage: String,
    firmwareDownloadEmptyBodyMessage: String,
    firmwareDownloadEmptyFileMessage: String
) {
    // These are set before anything can throw, so the UI shows the upgrade at once; both result
    // branches overwrite them.
    isUpgradingState.value = true
    isSuccessState.value = false
    upgradeStageText.value = stageDownloading
    progressFraction.value = 0.02f
    // Both onSuccess and onFailure set this back to false, so the session never stays active after
    // this call completes.
    usbCommunication.setSpvUpgradeSessionActive(true)

    runCatching {
        // check throws with this message, and that exception reaches onFailure like any other
        // error.
        check(usbCommunication.isSpvConnected) { spvNotConnectedMessage }
        val firmwareFile = downloadFirmwarePackage(
            context.cacheDir,
            httpClient,
            ota.resolvedFileUrl()
        ) { downloadedBytes, totalBytes ->
            // Download progress fills the range before the preparing stage
            if (totalBytes > 0) {
                // Download maps onto 0.02 to 0.18; for example, 500 of 1000 bytes gives 0.02 +
                // 0.08 = 0.10. An unknown size (totalBytes 0 or less) leaves progress unchanged.
                progressFraction.value = 0.02f + 0.16f * downloadedBytes / totalBytes
            }
        }
        // The finally block removes the cached package even if entering update mode, reconnecting
        // or writing throws.
        try {
            fileSize.value = formatFirmwareSize(firmwareFile.length())
            upgradeStageText.value = stagePreparing
            // This only raises the bar, so progress never moves backwards after the download.
            if (progressFraction.value < 0.18f) {
                progressFraction.value = 0.18f
            }
            // Entering update mode runs on the IO dispatcher, off the calling thread.
            withContext(Dispatchers.IO) {
                enterSpvUpdateMode(usbCommunication)
            }
            upgradeStageText.value = stageReconnecting
            // The reconnecting stage text is already visible during this 800 ms pause.
            kotlinx.coroutines.delay(800)
            reconnectSpvUpgradeConnection(
                usbCommunication,
                firmwareReconnectFailedMessage
            )
            upgradeStageText.value = stageWriting
            if (progressFraction.value < 0.2f) {
                progressFraction.value = 0.2f
            }
            withContext(Dispatchers.IO) {
                // The stage changes to finishing only after the write returns.
                startFirmwareUpgrade(usbCommunication, firmwareFile)
            }
            upgradeStageText.value = stageFinishing
        } finally {
            firmwareFile.delete()
        }
    }.onSuccess {
        progressFraction.value = 1f
        isUpgradingState.value = false
        isSuccessState.value = true
        upgradeStageText.value = ""
        usbCommunication.setSpvUpgradeSessionActive(false)
        // The previous version is kept when the OTA version is blank.
        currentVersion.value = ota.version.takeIf { it.isNotBlank() } ?: currentVersion.value
    }.onFailure { error ->
        isUpgradingState.value = false
        isSuccessState.value = false
        progressFraction.value = 0f
        upgradeStageText.value = ""
        usbCommunication.setSpvUpgradeSessionActive(false)
        // The session flag and validation are both reset before the failure is reported.
        usbCommunication.restoreSpvRuntimeConnectionValidation()
        // This receives the throwable together with every message string.
        showUpgradeFailure(
            firmwarePathEmptyMessage,
            upgradeConnectionUnavailableMessage,
            enterUpgradeModeFailedMessage,
            firmwarePackageParseFailedMessage,
            firmwarePackageEmptyMessage,
            firmwareWriteFailedMessage,
            firmwareDownloadUrlEmptyMessage,
            context,
            firmwareUpgradeFailedMessage,
            firmwareDownloadEmptyBodyMessage,
            firmwareDownloadEmptyFileMessage,
            error
        )
    }
}
