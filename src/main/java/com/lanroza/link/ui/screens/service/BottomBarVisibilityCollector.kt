package com.lanroza.link.ui.screens.service

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/**
 * Collects bottom bar scroll visibility updates and only applies them when this route is resumed.
 */
internal class BottomBarVisibilityCollector(
    private val previousScrollValue: Ref.IntRef,
    private val bottomBarVisibility: MutableState<Boolean>,
    private val isResumed: State<Boolean>
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (currentScroll, isScrollInProgress) = value
        if (!isResumed.value) {
            // While not resumed, the offset is still recorded, so the first delta after resuming
            // compares against a fresh position.
            previousScrollValue.element = currentScroll
            return
        }

        if (isScrollInProgress) {
            val shouldShow = when {
                // Scrolling further down hides the bar, scrolling back up shows it, and an
                // unchanged offset keeps the current state.
                currentScroll > previousScrollValue.element -> false
                currentScroll < previousScrollValue.element -> true
                else -> bottomBarVisibility.value
            }
            // The state is written only when the value changes, which avoids needless state
            // writes.
            if (bottomBarVisibility.value != shouldShow) {
                bottomBarVisibility.value = shouldShow
            }
        } else {
            // While no scroll is in progress, the bar is only forced visible at the top and never
            // hidden.
            if (currentScroll == 0 && !bottomBarVisibility.value) {
                bottomBarVisibility.value = true
            }
        }
        previousScrollValue.element = currentScroll
    }
}
