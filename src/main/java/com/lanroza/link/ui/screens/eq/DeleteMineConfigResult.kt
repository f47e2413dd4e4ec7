/*
 * Calls deleteMineConfig for the given uuid and returns success or any thrown exception as a
 * Result.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import com.lanroza.link.network.LanroZaPeqApi

internal suspend fun deleteMineConfigResult(
    context: Context,
    uuid: String,
): Result<Unit> {
    return runCatching {
        LanroZaPeqApi.deleteMineConfig(context, uuid)
    }
}
