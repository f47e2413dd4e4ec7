package com.lanroza.link.ui.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

/**
 * 滚动状态管理工具
 * 用于处理页面间的状态恢复
 */
@Composable
fun rememberBottomBarVisibility() = remember { mutableStateOf(true) }

/**
 * Reading this with no ProvideBottomBarVisibility above it throws.
 */
val LocalBottomBarVisibility = compositionLocalOf<MutableState<Boolean>> {
    error("No BottomBarVisibility provided")
}

@Composable
fun ProvideBottomBarVisibility(
    visibilityState: MutableState<Boolean>,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalBottomBarVisibility provides visibilityState) {
        content()
    }
}

@Composable
fun HideBottomBarOnEnter(navController: NavController) {
    val visibilityState = LocalBottomBarVisibility.current
    // Captured before hiding, so the value passed back on dispose is the one from before this
    // screen appeared; saved with the entry, so coming back from a deeper sub-page keeps it.
    val previousVisibility = rememberSaveable { visibilityState.value }
    
    DisposableEffect(Unit) {
        // Taken when the screen appears: after a pop, onDispose runs once the exit transition
        // ends, when this entry is already off the back stack and previousBackStackEntry would
        // name the page below the one returned to (the handle, since the entry may be gone too).
        val previousHandle = navController.previousBackStackEntry?.savedStateHandle
        if (visibilityState.value) {
            visibilityState.value = false
        }
        
        // Runs when this screen leaves composition and hands the visibility it saw on entry to the
        // page below, so that page can put the bar back as it was. If there is no previous entry,
        // nothing is passed on.
        onDispose {
            // 如果当前返回栈有前一页，则将状态传递给前一页
            previousHandle?.set(BottomBarVisibilityRestoreKey, previousVisibility)
        }
    }
    
    // Runs after every successful recomposition, so the bar is hidden again if something shows it
    // while this screen is still composed.
    SideEffect {
        if (visibilityState.value) {
            visibilityState.value = false
        }
    }
}

@Composable
fun RestoreBottomBarOnReturn(backStackEntry: NavBackStackEntry) {
    val visibilityState = LocalBottomBarVisibility.current
    val isResumed by rememberBackStackEntryResumed(backStackEntry)
    
    // 监听是否接收到恢复状态的信号
    val visibilityFlow = remember(backStackEntry) {
        backStackEntry.savedStateHandle.getStateFlow<Boolean?>(BottomBarVisibilityRestoreKey, null)
    }
    val receivedVisibility by visibilityFlow.collectAsState()

    // Applies the value only once it has arrived and the entry is resumed; removing the key
    // afterwards stops it from being applied a second time.
    LaunchedEffect(receivedVisibility, isResumed) {
        val storedVisibility = receivedVisibility ?: return@LaunchedEffect
        if (!isResumed) return@LaunchedEffect

        visibilityState.value = storedVisibility
        backStackEntry.savedStateHandle.remove<Boolean>(BottomBarVisibilityRestoreKey)
    }
}

@Composable
fun rememberBackStackEntryResumed(backStackEntry: NavBackStackEntry): State<Boolean> {
    // Seeded from the current lifecycle state, because an entry that is already resumed gets no
    // fresh ON_RESUME.
    val resumedState = remember(backStackEntry) {
        mutableStateOf(backStackEntry.lifecycle.currentState == Lifecycle.State.RESUMED)
    }

    DisposableEffect(backStackEntry) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumedState.value = true
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY -> resumedState.value = false
                else -> Unit
            }
        }

        backStackEntry.lifecycle.addObserver(observer)

        onDispose {
            backStackEntry.lifecycle.removeObserver(observer)
        }
    }

    return resumedState
}

/**
 * The saved-state key under which a sub-page hands the bottom bar's visibility back to the page
 * below.
 */
const val BottomBarVisibilityRestoreKey = "bottom_bar_restore"
