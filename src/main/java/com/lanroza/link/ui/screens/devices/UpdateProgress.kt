package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.MutableState

private suspend fun updateProgress(done: Long, total: Long, progressFraction: MutableState<Float>) {
    // Zero or negative totals leave progress untouched, avoiding division by zero.
    if (total > 0L) {
        // Example: 50 of 100 bytes gives 0.5, mapped to 0.02 + 0.16 * 0.5 = 0.10.
        val fraction = (done.toFloat() / total).coerceIn(0f, 1f)
        // Map the file transfer onto the 2%..18% slice of the overall progress bar
        progressFraction.value = (0.02f + (0.18f - 0.02f) * fraction).coerceIn(0.02f, 0.18f)
    }
}
