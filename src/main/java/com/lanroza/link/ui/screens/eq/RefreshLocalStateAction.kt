/*
 * Bundles the state holders needed to refresh local config state into a suspending callable, so a
 * coroutine can call it after an apply without carrying six arguments. Each call forwards the same
 * captured holders and USB connection to refreshLocalState.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem

/**
 * 应用配置后刷新本地状态的协程任务封装。
 */
class RefreshLocalStateAction(
    private val context: Context,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    private val usbCommunication: UsbCommunication?,
    private val activeDownloadedConfigIds: MutableState<Set<String>>,
    private val activeLocalConfigIds: MutableState<Set<String>>,
) {
    suspend operator fun invoke() {
        // Because it is a suspend function, invoke can only run from a coroutine, and it returns
        // only once refreshLocalState returns.
        refreshLocalState(
            context = context,
            downloadedConfigIds = downloadedConfigIds,
            localConfigs = localConfigs,
            usbCommunication = usbCommunication,
            activeDownloadedConfigIds = activeDownloadedConfigIds,
            activeLocalConfigIds = activeLocalConfigIds,
        )
    }
}
