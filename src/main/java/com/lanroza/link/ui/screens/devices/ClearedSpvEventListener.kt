/*
 * Supplies one shared SPV event listener whose status callback ignores every value.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.upgrade.SpvUpgradeManager

internal object ClearedSpvEventListener : SpvUpgradeManager.SpvEventListener {
    override fun onSpvStatusChanged(value: Int) = Unit
}
