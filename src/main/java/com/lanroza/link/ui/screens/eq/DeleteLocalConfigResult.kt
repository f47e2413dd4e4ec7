/*
 * Deletes a local config file, then reloads the local config list and returns it, all wrapped in a
 * Result.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import com.lanroza.link.network.LanroZaPeqApi

internal fun deleteLocalConfigResult(
    context: Context,
    filePath: String,
    saveFailedMessage: String,
): Result<List<LanroZaLocalPeqConfigItem>> {
    return runCatching {
        // A false return fails with the caller's message and skips the reload.
        if (!LanroZaPeqApi.deleteLocalConfig(context, filePath)) {
            throw IllegalStateException(saveFailedMessage)
        }
        LanroZaPeqApi.listLocalConfigs(context)
    }
}
