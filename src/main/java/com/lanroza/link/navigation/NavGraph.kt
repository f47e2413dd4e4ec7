/*
 * Builds the app's Compose navigation host, binding each Screen route to its screen composable and
 * to the four animations Navigation Compose plays for it: enter, exit, pop enter and pop exit. The
 * Devices, EQ, Service and Profile routes ask Screen.shouldSlideFromRight for a direction flag
 * from the source and target route strings and pass it to AnimationUtils for forward moves, and
 * use AnimationUtils' fixed animations when going back. All other routes share the four subPage*
 * factories below. Devices also special-cases DeviceAdvancedSettings with a smaller leftward push.
 * On a transition, the host takes the incoming page's enter (or pop enter) and the outgoing page's
 * exit (or pop exit) and plays them together.
 */
package com.lanroza.link.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.lanroza.link.ui.screens.auth.SsoLoginScreen
import com.lanroza.link.ui.screens.devices.AdvancedSettingsScreen
import com.lanroza.link.ui.screens.devices.DevicesScreen
import com.lanroza.link.ui.screens.devices.FirmwareUpgradeScreen
import com.lanroza.link.ui.screens.devices.FirmwareVersionHistoryScreen
import com.lanroza.link.ui.screens.eq.EQDirectConfigScreen
import com.lanroza.link.ui.screens.profile.AboutScreen
import com.lanroza.link.ui.screens.profile.FeedbackScreen
import com.lanroza.link.ui.screens.profile.PersonalSettingsScreen
import com.lanroza.link.ui.screens.profile.ProfileEditorType
import com.lanroza.link.ui.screens.profile.ProfileScreen
import com.lanroza.link.ui.screens.profile.ProfileTextEditorScreen
import com.lanroza.link.ui.screens.profile.SettingsScreen
import com.lanroza.link.ui.screens.service.ServiceScreen
import com.lanroza.link.ui.utils.AnimationUtils

/**
 * Plays when a sub page is pushed: it starts a full screen width to the right and fully
 * transparent, then slides and fades in over 260 ms. The + runs both effects at the same time.
 */
private fun subPageEnterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideInHorizontally(animationSpec = tween(260)) { fullWidth -> fullWidth } +
        fadeIn(animationSpec = tween(260), initialAlpha = 0.00f)
}

/**
 * Plays on a sub page when another page is pushed over it. It only fades out, over 160 ms, so it
 * is gone before the 260 ms slide of the incoming sub page ends.
 */
private fun subPageExitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    fadeOut(animationSpec = tween(160))
}

/**
 * Plays on a sub page when it is popped: it slides right by its full width and shrinks to 90% over
 * 240 ms, the mirror of its entry.
 */
private fun subPagePopExitTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutHorizontally(animationSpec = tween(240)) { fullWidth -> fullWidth } +
        scaleOut(animationSpec = tween(240), targetScale = 0.90f)
}

/**
 * Plays on a sub page when the page above it is popped. It starts a tenth of its width to the left
 * (about 108 px on a 1080 px screen) at 88% opacity, so it is almost in place. The 240 ms matches
 * the pop exit above, so both end together.
 */
private fun subPagePopEnterTransition(): AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideInHorizontally(animationSpec = tween(240)) { fullWidth -> -fullWidth / 10 } +
        fadeIn(animationSpec = tween(240), initialAlpha = 0.88f)
}

/**
 * The navController passed here must be the same one the screens use to navigate, since each
 * screen gets it to push and pop these routes.
 */
@Composable
fun NavGraph(navController: NavHostController) {
    // Devices is the start destination, so it sits at the bottom of the back stack when the host
    // first composes.
    NavHost(
        navController = navController,
        startDestination = Screen.Devices.route
    ) {
        // Devices passes the possibly null source and target route strings to
        // shouldSlideFromRight, and AnimationUtils uses the flag to choose the slide direction.
        // DevicesScreen also gets its back stack entry.
        composable(
            route = Screen.Devices.route,
            enterTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageEnterTransition(initialState, targetState, isForward)
            },
            exitTransition = {
                val toRoute = targetState.destination.route

                if (toRoute == Screen.DeviceAdvancedSettings.route) {
                    // 进入设备高级设置子页：原页向左轻推退场
                    slideOutHorizontally(
                        animationSpec = tween(220)
                    ) { fullWidth -> -fullWidth / 6 } + fadeOut(
                        animationSpec = tween(220)
                    )
                } else {
                    // Any target other than the advanced settings page uses the shared
                    // direction-based exit, matching the enter logic above.
                    val fromRoute = initialState.destination.route
                    // The flag comes from the same route pair the target's own enter transition
                    // sees, so the outgoing and incoming pages move the same way.
                    val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                    // The two back stack entries go to AnimationUtils along with the flag, so it
                    // can inspect them as well.
                    AnimationUtils.createPageExitTransition(initialState, targetState, isForward)
                }
            },
            popEnterTransition = {
                val fromRoute = initialState.destination.route
                if (fromRoute == Screen.DeviceAdvancedSettings.route) {
                    // 从设备高级设置子页返回：轻量回弹进入，不做大位移
                    slideInHorizontally(
                        animationSpec = tween(240)
                    ) { fullWidth -> -fullWidth / 6 } + fadeIn(
                        animationSpec = tween(240),
                        initialAlpha = 0.88f
                    )
                } else {
                    // Returning to Devices from any other route uses AnimationUtils' fixed pop
                    // enter. The source route only matters for the advanced settings case.
                    AnimationUtils.createPagePopEnterTransition()
                }
            },
            popExitTransition = { AnimationUtils.createPagePopExitTransition() }
        ) { backStackEntry -> DevicesScreen(navController, backStackEntry) }

        // Same direction-based forward pattern as Devices, with no special targets. The screen
        // gets only the navController, not its back stack entry.
        composable(
            route = Screen.EQ.route,
            enterTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageEnterTransition(initialState, targetState, isForward)
            },
            exitTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageExitTransition(initialState, targetState, isForward)
            },
            popEnterTransition = { AnimationUtils.createPagePopEnterTransition() },
            popExitTransition = { AnimationUtils.createPagePopExitTransition() }
        ) { EQDirectConfigScreen(navController) }

        // Treated as a sub page, so it slides in from the right over whichever page pushed it and
        // slides out on back.
        composable(
            route = Screen.EQDirectConfig.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { EQDirectConfigScreen(navController) }

        // Top-level route with the same direction-based enter and exit. Like Devices and Profile,
        // its screen gets the back stack entry.
        composable(
            route = Screen.Service.route,
            enterTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageEnterTransition(initialState, targetState, isForward)
            },
            exitTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageExitTransition(initialState, targetState, isForward)
            },
            popEnterTransition = { AnimationUtils.createPagePopEnterTransition() },
            popExitTransition = { AnimationUtils.createPagePopExitTransition() }
        ) { backStackEntry -> ServiceScreen(navController, backStackEntry) }

        // Top-level route built the same way as Service.
        composable(
            route = Screen.Profile.route,
            enterTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageEnterTransition(initialState, targetState, isForward)
            },
            exitTransition = {
                val fromRoute = initialState.destination.route
                val toRoute = targetState.destination.route
                val isForward = Screen.shouldSlideFromRight(fromRoute, toRoute)
                AnimationUtils.createPageExitTransition(initialState, targetState, isForward)
            },
            popEnterTransition = { AnimationUtils.createPagePopEnterTransition() },
            popExitTransition = { AnimationUtils.createPagePopExitTransition() }
        ) { backStackEntry -> ProfileScreen(navController, backStackEntry) }

        // The login page uses the sub page animations, so it stacks over the page that opened it
        // instead of moving sideways like a top-level route.
        composable(
            route = Screen.SsoLogin.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { SsoLoginScreen(navController) }

        // When pushed from Devices, this page slides in a full width over 260 ms while Devices
        // moves left by only a sixth (180 px on a 1080 px screen) over 220 ms. On back, this page
        // slides out and shrinks while Devices returns from that same offset.
        composable(
            route = Screen.DeviceAdvancedSettings.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { AdvancedSettingsScreen(navController) }

        // Standard sub page. Its screen gets only the navController and no route arguments.
        composable(
            route = Screen.FirmwareUpgrade.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { FirmwareUpgradeScreen(navController) }

        // Standard sub page, built the same way as the upgrade page.
        composable(
            route = Screen.FirmwareVersionHistory.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { FirmwareVersionHistoryScreen(navController) }

        // Standard sub page.
        composable(
            route = Screen.Feedback.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { FeedbackScreen(navController) }

        // Standard sub page.
        composable(
            route = Screen.About.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { AboutScreen(navController) }

        // Standard sub page. The two editor routes below share one screen composable.
        composable(
            route = Screen.ProfilePersonalSettings.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { PersonalSettingsScreen(navController) }

        // Reuses ProfileTextEditorScreen, with the editor type selecting which field is edited. A
        // new field needs its own route and ProfileEditorType value here.
        composable(
            route = Screen.ProfileEditNickname.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { ProfileTextEditorScreen(navController, ProfileEditorType.Nickname) }

        // Same editor screen as the nickname route, told by the Bio type which field it edits.
        composable(
            route = Screen.ProfileEditBio.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { ProfileTextEditorScreen(navController, ProfileEditorType.Bio) }

        // Last sub page. Any route added to Screen must also be registered in this builder, or
        // navigating to it fails because the graph has no such destination.
        composable(
            route = Screen.Settings.route,
            enterTransition = subPageEnterTransition(),
            exitTransition = subPageExitTransition(),
            popEnterTransition = subPagePopEnterTransition(),
            popExitTransition = subPagePopExitTransition()
        ) { SettingsScreen(navController) }
    }
}
