/*
 * Passes a shared LongRef's running byte count and the total size to a suspending progress
 * callback.
 */
package com.lanroza.link.ui.screens.devices

import kotlin.jvm.internal.Ref

// ─── 下载进度上报 ─────────────────────────────────────────────────────────────

private suspend fun reportDownloadProgress(
    onProgress: suspend (Long, Long) -> Unit,
    bytesReadTotal: Ref.LongRef,
    totalBytes: Long
) {
    onProgress(bytesReadTotal.element, totalBytes)
}
