/*
 * Wraps a download as a no-argument callback built from an EQConfigCard. Invoking it passes the
 * captured state holders, the failure message and the card's id to handleDownload. The holders are
 * captured rather than their values, so the call sees the current state when the user taps.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanroza.link.network.LanroZaPeqConfigItem
import kotlinx.coroutines.CoroutineScope

/**
 * 配置卡片下载事件封装。
 */
internal class LocalConfigDownloadAction(
    private val card: EQConfigCard,
    private val coroutineScope: CoroutineScope,
    private val downloadingConfigIds: MutableState<Set<String>>,
    private val officialConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    private val cloudConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    private val context: Context,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val saveFailedMessage: String,
) : () -> Unit {
    override fun invoke() {
        // Only the card's id is forwarded, and nothing else from the card.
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
