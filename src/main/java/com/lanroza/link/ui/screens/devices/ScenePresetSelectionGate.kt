/*
 * Decides when a scene index change needs a device sync: a drag arms a pending flag, index updates
 * track position, and settling consumes the flag.
 */
package com.lanroza.link.ui.screens.devices

/**
 * 场景 Tab 只在「用户拖动后松手停稳」时设备同步。
 */
internal class ScenePresetSelectionGate(initialIndex: Int) {
    private var currentIndex = initialIndex
    private var userDragPending = false

    fun onUserDragStarted() {
        userDragPending = true
    }

    fun onUserDragCancelled() {
        userDragPending = false
    }

    /** 更新当前下标，返回用户拖动中下标是否变化；拖动中也应调用。 */
    fun onIndexChanged(index: Int): Boolean {
        val changed = index != currentIndex
        currentIndex = index
        // Without a pending drag, changes still update currentIndex but report false.
        return changed && userDragPending
    }

    /**
     * 用户结束拖动且滚动完全停稳时调用。
     * @return 需要设备同步的目标下标；返回 null 表示本次不应设备同步。
     */
    fun onScrollSettled(selectedIndex: Int): Int? {
        if (!userDragPending) return null
        userDragPending = false
        // E.g. currentIndex 4 with selectedIndex 2 returns 4; equal indices return null.
        if (currentIndex != selectedIndex) return currentIndex
        return null
    }
}
