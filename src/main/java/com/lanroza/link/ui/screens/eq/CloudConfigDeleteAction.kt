/*
 * Opens the delete confirmation for a cloud card: it closes the sort menu, hides the bottom bar,
 * then marks this card as pending.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.runtime.MutableState

/**
 * 云端配置删除事件封装。
 */
internal class CloudConfigDeleteAction(
    private val bottomBarVisibility: MutableState<Boolean>,
    private val card: EQCloudConfigCard,
    private val showSortMenu: MutableState<Boolean>,
    private val pendingLocalDelete: MutableState<EQConfigCard?>,
    private val pendingDelete: MutableState<EQCloudConfigCard?>,
) : () -> Unit {
    override fun invoke() {
        setShowSortMenu(showSortMenu, false)
        bottomBarVisibility.value = false
        // Clearing the pending local card first means this action never leaves both pending slots
        // set.
        setPendingLocalDelete(pendingLocalDelete, null)
        setPendingDelete(pendingDelete, card)
    }
}
