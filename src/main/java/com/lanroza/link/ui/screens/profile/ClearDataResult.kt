/*
 * File-private enum of three clear-data outcomes: SystemRequested, FallbackDone and Failed.
 */
package com.lanroza.link.ui.screens.profile

private enum class ClearDataResult {
    SystemRequested,
    FallbackDone,
    Failed,
}
