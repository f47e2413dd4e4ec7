/*
 * Turns list scroll samples (first visible index, its offset, and whether more content lies ahead)
 * into bottom bar visibility: the bar shows when scrolling back and hides when scrolling forward.
 * The IntRef holders keep the previous sample between emissions.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * 底部导航栏可见性收集器。
 */
class BottomBarVisibilityCollector(
    private val showDeleteConfirm: Boolean,
    private val bottomBarVisibility: MutableState<Boolean>,
    private val previousIndex: Ref.IntRef,
    private val previousOffset: Ref.IntRef,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val currentIndex = value.first
        val currentOffset = value.second
        val canScrollForward = value.third

        // The position is still recorded while the bar is hidden for a delete confirmation, so the
        // next comparison starts from here.
        if (showDeleteConfirm) {
            if (bottomBarVisibility.value) bottomBarVisibility.value = false
            previousIndex.element = currentIndex
            previousOffset.element = currentOffset
            return
        }

        if (canScrollForward) {
            val isScrollingUp = if (currentIndex != previousIndex.element) {
                currentIndex < previousIndex.element
            } else {
                // On the same item, an offset of 80 after 120 counts as scrolling up, and an equal
                // offset also shows the bar.
                currentOffset <= previousOffset.element
            }
            if (bottomBarVisibility.value != isScrollingUp) {
                bottomBarVisibility.value = isScrollingUp
            }
        } else if (currentIndex == 0 && currentOffset == 0 && !bottomBarVisibility.value) {
            bottomBarVisibility.value = true
        }

        previousIndex.element = currentIndex
        previousOffset.element = currentOffset
    }
}
