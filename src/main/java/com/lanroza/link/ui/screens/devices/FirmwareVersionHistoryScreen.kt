/*
 * Lists the OTA configs of the connected device's model, newest first as the catalogue returns
 * them, each with its version, release date, size and notes; with loading, empty and failed states.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaCatalogApi
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundLight
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.textTertiary
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.HideBottomBarOnEnter

/**
 * Shows this screen's states: loading, failed, empty or one card per OTA config. On first
 * composition for a context, it reads the device's product name, fetches that model's OTA configs
 * and maps each one to a FirmwareVersionRecord in the order the catalogue returns them. A fetch
 * error is checked before any records, so it hides the list.
 */
@Composable
fun FirmwareVersionHistoryScreen(navController: NavController) {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse the same object and a new context gets a fresh
    // one.
    val usbCommunication = remember(context) { UsbCommunication.getInstance(context) }
    // The effect below does not restart when this changes, so the notes keep the language read
    // when the effect was launched.
    val languageTag = AppLanguageManager.getCurrentLanguageTag(context)
    HideBottomBarOnEnter(navController)

    // These are resolved during composition so the effect's coroutine can use them as plain
    // strings.
    val fetchFailedMessage = stringResource(StringResources.FIRMWARE_UPGRADE_FETCH_FAILED)
    val unknownVersion = stringResource(StringResources.FIRMWARE_UPGRADE_VERSION_VALUE)
    // An OTA config carries no package size, so the size shows as unknown.
    val unknownFileSize = stringResource(StringResources.FIRMWARE_UPGRADE_FILE_SIZE_VALUE)
    // Null while loading.
    var records by remember { mutableStateOf<List<FirmwareVersionRecord>?>(null) }
    // Set only when the fetch fails, to the exception's message or fetchFailedMessage if it has
    // none.
    var loadErrorMessage by remember { mutableStateOf<String?>(null) }

    // Runs once per context and is cancelled when the screen leaves composition. Recomposition
    // does not run it again.
    LaunchedEffect(context) {
        // Any throwable from the name lookup, the fetch or the mapping ends in onFailure. In that
        // case records stays null.
        runCatching {
            // There is one record per config. A blank version such as " " shows unknownVersion,
            // and every record gets the same unknown size.
            LanroZaCatalogApi.getOtaConfigsForDeviceModel(usbCommunication.getProductName()).map { ota ->
                FirmwareVersionRecord(
                    version = ota.version.ifBlank { unknownVersion },
                    releaseDate = ota.releaseDate(),
                    fileSize = unknownFileSize,
                    notes = ota.releaseNotes(languageTag)
                )
            }
        }.onSuccess { records = it }
            .onFailure { loadErrorMessage = it.message ?: fetchFailedMessage }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundLight)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        SubPageHeader(stringResource(StringResources.FIRMWARE_UPGRADE_VERSION_HISTORY_TITLE)) {
            navController.popBackStack()
        }
        // The weight lets this column take the height below the header and scroll. Every card is
        // composed at once, because it is not a lazy list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This is copied to a plain local so the null and empty checks below can smart-cast
            // it. A delegated var cannot be smart-cast.
            val loaded = records
            // The order decides the case. For example, an error with records still null shows the
            // error, not loading, and an empty list shows the no-records notice.
            when {
                // orEmpty is needed because the delegated var is not smart-cast to non-null even
                // after the check.
                loadErrorMessage != null -> HistoryNotice(loadErrorMessage.orEmpty())
                loaded == null -> HistoryNotice(stringResource(StringResources.COMMON_LOADING))
                loaded.isEmpty() -> HistoryNotice(stringResource(StringResources.FIRMWARE_UPGRADE_NO_RECORDS))
                else -> loaded.forEach { FirmwareVersionCard(it) }
            }
        }
    }
}

/**
 * A full-width line of status text, used for the loading, error and empty states.
 */
@Composable
private fun HistoryNotice(text: String) {
    Text(text = text, modifier = Modifier.fillMaxWidth(), color = textSecondary, fontSize = 16.sp)
}

/**
 * Shows one record: version and date at opposite ends of a row, then the size row, then the notes.
 */
@Composable
private fun FirmwareVersionCard(record: FirmwareVersionRecord) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = record.version, color = textDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(text = record.releaseDate, color = textTertiary, fontSize = 14.sp)
            }
            Spacer(modifier = Modifier.height(10.dp))
            MetaRow(label = stringResource(StringResources.FIRMWARE_UPGRADE_FILE_SIZE_LABEL), value = record.fileSize)
            Spacer(modifier = Modifier.height(10.dp))
            // Each note becomes one bullet followed by a 6 dp gap, the last one included. An empty
            // notes list ends the card after the size row's spacer.
            record.notes.forEach { note ->
                BulletRow(note)
                Spacer(modifier = Modifier.height(6.dp))
            }
        }
    }
}
