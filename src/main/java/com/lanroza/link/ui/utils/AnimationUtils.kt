/*
 * Builds the Compose enter and exit transitions for page navigation, the navigation indicator,
 * unselected navigation items and the bottom bar. Most factories join a fade with a slide or scale
 * through the + operator so both parts run together, and every tween uses FastOutSlowInEasing. The
 * object holds no state, so the factories can be called in any order.
 */
package com.lanroza.link.ui.utils

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

/**
 * 动画工具类
 * 提供统一的动画配置
 */
object AnimationUtils {
    
    // 动画时长
    const val PAGE_TRANSITION_DURATION_ENTER = 300  // 页面进入动画时长
    /**
     * Exit runs 50 ms shorter than enter, so when both start together the outgoing page is gone
     * before the incoming one settles.
     */
    const val PAGE_TRANSITION_DURATION_EXIT = 250   // 页面退出动画时长
    const val EQ_DIRECT_CONFIG_POP_DURATION = 240   // EQ 频段配置弹窗动画时长
    const val BOTTOM_BAR_ANIMATION_DURATION = 300   // 底部导航栏显示/隐藏动画时长
    
    // 导航指示器动画
    const val NAV_INDICATOR_ANIMATION_DURATION_ENTER = 200
    const val NAV_INDICATOR_ANIMATION_DURATION_EXIT = 150
    /**
     * Serves as both the scale-in start and the scale-out target, so the indicator grows from 80%
     * and shrinks back to the same 80% as it disappears.
     */
    const val NAV_INDICATOR_INITIAL_SCALE = 0.8f
    
    /**
     * 页面进入动画 - 水平滑动 + 淡入
     * @param initialState 初始 back stack entry
     * @param targetState 目标 back stack entry
     * @param shouldSlideFromRight 是否从右侧滑入
     */
    fun createPageEnterTransition(
        initialState: NavBackStackEntry,
        targetState: NavBackStackEntry,
        shouldSlideFromRight: Boolean
    ): EnterTransition {
        // initialOffsetX receives the content width in pixels: at 1080 px, true starts the page at
        // +1080 (past the right edge) and false at -1080, sliding to 0 while the fade rises over
        // the same 300 ms.
        return fadeIn(
            animationSpec = tween(PAGE_TRANSITION_DURATION_ENTER, easing = FastOutSlowInEasing),
            initialAlpha = 0f
        ) + slideInHorizontally(
            animationSpec = tween(PAGE_TRANSITION_DURATION_ENTER, easing = FastOutSlowInEasing),
            initialOffsetX = { fullWidth ->
                if (shouldSlideFromRight) fullWidth else -fullWidth
            }
        )
    }
    
    /**
     * 页面退出动画 - 水平滑动 + 淡出
     * @param initialState 初始 back stack entry
     * @param targetState 目标 back stack entry
     * @param shouldSlideToLeft 是否向左侧滑出
     */
    fun createPageExitTransition(
        initialState: NavBackStackEntry,
        targetState: NavBackStackEntry,
        shouldSlideToLeft: Boolean
    ): ExitTransition {
        // With shouldSlideToLeft true the page moves to -fullWidth, so pairing it with an enter
        // using shouldSlideFromRight true moves both pages leftward together.
        return fadeOut(
            animationSpec = tween(PAGE_TRANSITION_DURATION_EXIT, easing = FastOutSlowInEasing),
            targetAlpha = 0f
        ) + slideOutHorizontally(
            animationSpec = tween(PAGE_TRANSITION_DURATION_EXIT, easing = FastOutSlowInEasing),
            targetOffsetX = { fullWidth ->
                if (shouldSlideToLeft) -fullWidth else fullWidth
            }
        )
    }
    
    /**
     * 页面返回时的进入动画
     */
    fun createPagePopEnterTransition(): EnterTransition {
        // The direction is fixed: the page returns from -fullWidth, the same result as
        // createPageEnterTransition with shouldSlideFromRight false.
        return fadeIn(
            animationSpec = tween(PAGE_TRANSITION_DURATION_ENTER, easing = FastOutSlowInEasing),
            initialAlpha = 0f
        ) + slideInHorizontally(
            animationSpec = tween(PAGE_TRANSITION_DURATION_ENTER, easing = FastOutSlowInEasing),
            initialOffsetX = { fullWidth -> -fullWidth } // 从左侧进入
        )
    }
    
    /**
     * 页面返回时的退出动画
     */
    fun createPagePopExitTransition(): ExitTransition {
        // Mirrors the pop enter: the leaving page moves to +fullWidth, matching
        // createPageExitTransition with shouldSlideToLeft false.
        return fadeOut(
            animationSpec = tween(PAGE_TRANSITION_DURATION_EXIT, easing = FastOutSlowInEasing),
            targetAlpha = 0f
        ) + slideOutHorizontally(
            animationSpec = tween(PAGE_TRANSITION_DURATION_EXIT, easing = FastOutSlowInEasing),
            targetOffsetX = { fullWidth -> fullWidth } // 向右侧退出
        )
    }
    
    /**
     * 导航指示器进入动画 - 缩放 + 淡入
     */
    fun createNavIndicatorEnterTransition(): EnterTransition {
        // The scale uses a spring with dampingRatio 0.5, which overshoots past full size before
        // settling, and a spring has no fixed duration, so the scale can still move after the 200
        // ms fade ends.
        return fadeIn(
            animationSpec = tween(
                durationMillis = NAV_INDICATOR_ANIMATION_DURATION_ENTER,
                easing = FastOutSlowInEasing
            ),
            initialAlpha = 0f
        ) + scaleIn(
            animationSpec = spring(
                dampingRatio = 0.5f,
                stiffness = 200f
            ),
            initialScale = NAV_INDICATOR_INITIAL_SCALE
        )
    }
    
    /**
     * 导航指示器退出动画 - 缩放 + 淡出
     */
    fun createNavIndicatorExitTransition(): ExitTransition {
        // Both parts use the same 150 ms tween here, so the shrink and the fade finish together
        // without the bounce of the enter spring.
        return fadeOut(
            animationSpec = tween(
                durationMillis = NAV_INDICATOR_ANIMATION_DURATION_EXIT,
                easing = FastOutSlowInEasing
            ),
            targetAlpha = 0f
        ) + scaleOut(
            animationSpec = tween(
                durationMillis = NAV_INDICATOR_ANIMATION_DURATION_EXIT,
                easing = FastOutSlowInEasing
            ),
            targetScale = NAV_INDICATOR_INITIAL_SCALE
        )
    }
    
    /**
     * 导航栏未选中项目进入动画
     */
    fun createNavUnselectedEnterTransition(): EnterTransition {
        // Unselected items fade in over 150 ms and out over 200 ms, and these durations are
        // literals rather than shared constants.
        return fadeIn(
            animationSpec = tween(
                durationMillis = 150,
                easing = FastOutSlowInEasing
            ),
            initialAlpha = 0f
        )
    }
    
    /**
     * 导航栏未选中项目退出动画
     */
    fun createNavUnselectedExitTransition(): ExitTransition {
        return fadeOut(
            animationSpec = tween(
                durationMillis = 200,
                easing = FastOutSlowInEasing
            ),
            targetAlpha = 0f
        )
    }
    
    /**
     * 底部导航栏显示动画 - 从底部滑入 + 淡入
     */
    fun createBottomBarShowTransition(): EnterTransition {
        // The offset is truncated to whole pixels: a 201 px bar starts 60 px below its place (60.3
        // truncated), so it begins only partly displaced while the fade reveals it.
        return slideInVertically(
            animationSpec = tween(BOTTOM_BAR_ANIMATION_DURATION, easing = FastOutSlowInEasing),
            initialOffsetY = { fullHeight -> (fullHeight * 0.3f).toInt() } // 从底部向上滑动30%高度
        ) + fadeIn(
            animationSpec = tween(BOTTOM_BAR_ANIMATION_DURATION, easing = FastOutSlowInEasing),
            initialAlpha = 0f
        )
    }
    
    /**
     * 底部导航栏隐藏动画 - 向底部滑出 + 淡出
     */
    fun createBottomBarHideTransition(): ExitTransition {
        // Uses the same 30% offset and duration as the show transition, so hiding retraces the
        // show path in reverse.
        return slideOutVertically(
            animationSpec = tween(BOTTOM_BAR_ANIMATION_DURATION, easing = FastOutSlowInEasing),
            targetOffsetY = { fullHeight -> (fullHeight * 0.3f).toInt() } // 向底部滑出30%高度
        ) + fadeOut(
            animationSpec = tween(BOTTOM_BAR_ANIMATION_DURATION, easing = FastOutSlowInEasing),
            targetAlpha = 0f
        )
    }
}
