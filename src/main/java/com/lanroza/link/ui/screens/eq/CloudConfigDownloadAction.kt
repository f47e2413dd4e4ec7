/*
 * Wraps a cloud config card's download as a no-argument callback that passes its captured state
 * holders and failure message to handleDownload. The MutableState holders themselves are passed,
 * not their values, so handleDownload sees the state as it stands when the user taps.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanroza.link.network.LanroZaPeqConfigItem
import kotlinx.coroutines.CoroutineScope

/**
 * 云端配置下载事件封装。
 */
internal class CloudConfigDownloadAction(
    private val card: EQCloudConfigCard,
    private val coroutineScope: CoroutineScope,
    private val downloadingConfigIds: MutableState<Set<String>>,
    private val officialConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    private val cloudConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    private val context: Context,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val saveFailedMessage: String,
) : () -> Unit {
    override fun invoke() {
        // Only card.id identifies the config, and nothing else from the card is passed on.
        handleDownload(
            coroutineScope = coroutineScope,
            downloadingConfigIds = downloadingConfigIds,
            officialConfigs = officialConfigs,
            cloudConfigs = cloudConfigs,
            context = context,
            downloadedConfigIds = downloadedConfigIds,
            saveFailedMessage = saveFailedMessage,
            configId = card.id,
        )
    }
}
