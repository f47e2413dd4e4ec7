/*
 * Opens the delete confirmation for a local card: it closes the sort menu, hides the bottom bar,
 * then marks this card as the pending local delete.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.runtime.MutableState

/**
 * 本地配置删除事件封装。
 */
internal class LocalConfigDeleteAction(
    private val bottomBarVisibility: MutableState<Boolean>,
    private val card: EQConfigCard,
    private val showSortMenu: MutableState<Boolean>,
    private val pendingDelete: MutableState<EQCloudConfigCard?>,
    private val pendingLocalDelete: MutableState<EQConfigCard?>,
) : () -> Unit {
    override fun invoke() {
        setShowSortMenu(showSortMenu, false)
        bottomBarVisibility.value = false
        // Clearing the pending cloud card first means this action never leaves both pending slots
        // set.
        setPendingDelete(pendingDelete, null)
        setPendingLocalDelete(pendingLocalDelete, card)
    }
}
