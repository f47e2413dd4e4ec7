/*
 * Downloads a cloud config item and returns the resulting file, with any thrown exception reported
 * as a failed Result.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import com.lanroza.link.network.LanroZaPeqApi
import com.lanroza.link.network.LanroZaPeqConfigItem
import java.io.File

internal suspend fun downloadConfigResult(
    context: Context,
    item: LanroZaPeqConfigItem,
): Result<File> {
    return runCatching {
        LanroZaPeqApi.downloadConfig(context, item)
    }
}
