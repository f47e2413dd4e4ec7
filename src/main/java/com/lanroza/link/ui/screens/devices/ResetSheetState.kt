/*
 * Lists the three states of the reset sheet: confirm, resetting, success.
 */
package com.lanroza.link.ui.screens.devices

internal enum class ResetSheetState { Confirm, Resetting, Success }
