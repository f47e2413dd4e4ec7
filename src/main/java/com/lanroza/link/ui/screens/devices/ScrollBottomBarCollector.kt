/*
 * Shows or hides the bottom bar from (scroll value, can scroll) pairs, comparing each value with
 * the previous one held in the shared IntRef.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollBottomBarCollector(
    private val previousScrollValue: Ref.IntRef,
    private val bottomBarVisibility: MutableState<Boolean>,
    private val isResumed: State<Boolean>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (scrollValue, canScroll) = value

        // While paused, only record the position, so a later emit doesn't treat the gap as a
        // scroll.
        if (!isScreenResumed(isResumed)) {
            previousScrollValue.element = scrollValue
            return
        }

        if (canScroll) {
            // 向下滚动隐藏，向上滚动显示，位置不变时保持现状
            val visible = when {
                // For example, previous 120 and now 180 means moving down, so the bar is hidden.
                scrollValue > previousScrollValue.element -> false
                scrollValue == previousScrollValue.element -> bottomBarVisibility.value
                else -> true
            }
            if (bottomBarVisibility.value != visible) {
                bottomBarVisibility.value = visible
            }
        } else if (scrollValue == 0 && !bottomBarVisibility.value) {
            bottomBarVisibility.value = true
        }

        previousScrollValue.element = scrollValue
    }
}

private fun isScreenResumed(state: State<Boolean>): Boolean = state.value
