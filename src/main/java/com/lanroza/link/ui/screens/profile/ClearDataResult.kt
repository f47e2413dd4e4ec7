/*
 * Internal enum of three clear-data outcomes: SystemRequested, FallbackDone and Failed.
 */
package com.lanroza.link.ui.screens.profile

internal enum class ClearDataResult {
    SystemRequested,
    FallbackDone,
    Failed,
}
