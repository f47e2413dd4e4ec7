/*
 * Derives bottom bar visibility from a flow of (scroll offset, scroll in progress) pairs. The
 * shared IntRef keeps the last offset between emissions, so each one is compared with the one
 * before it.
 */
package com.lanroza.link.ui.screens.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class BottomBarVisibilityCollector(
    private val previousScrollValue: Ref.IntRef,
    private val bottomBarVisibility: MutableState<Boolean>,
    private val isResumed: State<Boolean>
) : FlowCollector<Pair<Int, Boolean>> {

    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (currentScrollValue, isScrollInProgress) = value
        // While not resumed, the offset is still recorded, so a change made in the background is
        // not read as a scroll after resuming.
        if (!isResumed.value) {
            previousScrollValue.element = currentScrollValue
            return
        }
        if (isScrollInProgress) {
            // Hide the bar while scrolling down, show it while scrolling up.
            val targetVisibility = when {
                // E.g. previous 100 and current 140 hides the bar, current 60 shows it, and an
                // equal offset keeps it as is.
                currentScrollValue > previousScrollValue.element -> false
                currentScrollValue < previousScrollValue.element -> true
                else -> bottomBarVisibility.value
            }
            if (bottomBarVisibility.value != targetVisibility) {
                bottomBarVisibility.value = targetVisibility
            }
        } else if (currentScrollValue == 0 && !bottomBarVisibility.value) {
            bottomBarVisibility.value = true
        }
        previousScrollValue.element = currentScrollValue
    }
}
