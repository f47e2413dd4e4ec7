/*
 * Private SPV event listener whose status callback ignores every status value.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.upgrade.SpvUpgradeManager

// 状态监听器实现
private object SpvStatusListener : SpvUpgradeManager.SpvEventListener {
    override fun onSpvStatusChanged(status: Int) {
    }
}
