/*
 * Runs a browser-based single sign-on login screen: it starts a login session and opens the
 * authorize URL in a Custom Tab or a plain browser, then waits. When `ProfilePrefs.profile`
 * reports the user as logged in, it leaves the screen. `openSsoLogin` runs both on first entry and
 * from the reopen button. It pairs `SsoCallbackStore.startLogin` with `LanroZaPushSocket.connect`
 * and undoes both if no browser can be opened. The `hasLaunchFailure` flag it sets is what shows
 * the inline error text.
 */
package com.lanroza.link.ui.screens.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.auth.LanroZaSsoApi
import com.lanroza.link.auth.SsoCallbackStore
import com.lanroza.link.network.LanroZaPushSocket
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundSoft
import com.lanroza.link.ui.theme.backgroundWarm
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import com.lanroza.link.ui.utils.LocalProfile
import com.lanroza.link.ui.utils.ProfilePrefs

/**
 * Browser packages tried first when picking a Custom Tabs provider, in this order; a later entry
 * is used only if the earlier ones are not available.
 */
private val CHROME_CUSTOM_TAB_PACKAGES = listOf(
    "com.android.chrome",
    "com.chrome.beta",
    "com.chrome.dev",
    "com.chrome.canary",
)

@Composable
fun SsoLoginScreen(navController: NavController) {
    val context = LocalContext.current
    // Collected as state so that a change to `loggedIn` restarts the second `LaunchedEffect`
    // below.
    val profile by ProfilePrefs.profile.collectAsState()
    val loginTitle = stringResource(StringResources.PROFILE_LOGIN_ACTION)
    val openingMessage = stringResource(StringResources.PROFILE_LOGIN_BROWSER_WAITING_TITLE)
    val waitingMessage = stringResource(StringResources.PROFILE_LOGIN_BROWSER_WAITING_MESSAGE)
    val reopenMessage = stringResource(StringResources.PROFILE_LOGIN_BROWSER_REOPEN_ACTION)
    val openFailedMessage = stringResource(StringResources.PROFILE_LOGIN_OPEN_FAILED)
    // Set through the callback passed to `openSsoLogin`, so it reflects only the most recent
    // launch attempt.
    var hasLaunchFailure by remember { mutableStateOf(false) }
    HideBottomBarOnEnter(navController)
    // With `enabled = false` this handler does not intercept system back, so this block does not
    // run on a back press.
    BackHandler(enabled = false) {
        SsoCallbackStore.clear()
        navController.popBackStack()
    }

    // Keyed on `Unit`, so it runs once per entry into composition. It skips launching when the
    // store reports an active login, so `startLogin` is not called again for a session that is
    // still in progress.
    LaunchedEffect(Unit) {
        if (!SsoCallbackStore.hasActiveLogin()) {
            openSsoLogin(context, profile, openFailedMessage) { hasLaunchFailure = it }
        }
    }

    // Login completion is detected only through the profile flow. Once `loggedIn` becomes true,
    // the screen pops itself, whichever path updated the profile.
    LaunchedEffect(profile.loggedIn) {
        if (profile.loggedIn) {
            navController.popBackStack()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundWarm)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(StringResources.COMMON_BACK),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 16.dp)
                .size(24.dp)
                .clickable {
                    // Clears the pending session before leaving, so a later visit's first effect
                    // sees no active login and opens a fresh one.
                    SsoCallbackStore.clear()
                    navController.popBackStack()
                },
            tint = textDark
        )

        Text(
            text = loginTitle,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 16.dp),
            color = textDark,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Card(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = backgroundWhite),
            shape = RoundedCornerShape(24.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(backgroundSoft, RoundedCornerShape(36.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(StringResources.PROFILE_LOGIN_SSO_BADGE),
                        color = primaryGold,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    text = openingMessage,
                    color = textDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = waitingMessage,
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(primaryGold, RoundedCornerShape(24.dp))
                        .clickable {
                            // Unlike the first-entry effect, this does not check `hasActiveLogin`,
                            // so each tap starts a new session and opens the browser again.
                            openSsoLogin(context, profile, openFailedMessage) { hasLaunchFailure = it }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = reopenMessage,
                        color = textLight,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Shown after a failed launch and hidden again by the next successful one, because
                // `openSsoLogin` sets the flag back to false on success.
                if (hasLaunchFailure) {
                    Text(
                        text = openFailedMessage,
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

private fun openSsoLogin(
    context: Context,
    profile: LocalProfile,
    openFailedMessage: String,
    setLaunchFailure: (Boolean) -> Unit,
) {
    // The session's `clientId`, `state` and `ticketChallenge` all go into the authorize URL. On
    // failure below, the store is cleared again so no half-started session remains.
    val session = SsoCallbackStore.startLogin(LanroZaPushSocket.clientId)
    // Connected before the browser opens. It is disconnected again only on the failure path in
    // this function.
    LanroZaPushSocket.connect()
    val url = Uri.parse(
        LanroZaSsoApi.buildAuthorizeUrl(
            session.clientId,
            profile.regionId,
            session.state,
            session.ticketChallenge
        )
    )
    // First looks for one of the listed Chrome channels with `ignoreDefault` true, so Chrome wins
    // even when another browser is the default. If none is found, it asks for any Custom Tabs
    // provider. Any exception becomes null. Example: with only a non-Chrome browser that supports
    // Custom Tabs, the first lookup returns null and the second returns that browser.
    val customTabPackage = runCatching {
        CustomTabsClient.getPackageName(context, CHROME_CUSTOM_TAB_PACKAGES, /* ignoreDefault = */ true)
            ?: CustomTabsClient.getPackageName(context, emptyList())
    }.getOrNull()
    // Short-circuits to false when no provider was found, so the intent is never built. Any
    // exception from building or launching also yields false rather than propagating.
    var opened = customTabPackage != null && runCatching {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(false)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)
            .setEphemeralBrowsingEnabled(true)
            .build()
            .apply { intent.setPackage(customTabPackage) }
            .launchUrl(context, url)
    }.isSuccess
    // Fallback for when no Custom Tabs provider exists or launching failed: a plain `ACTION_VIEW`
    // to whatever handles the URL. An error such as no matching activity counts as not opened.
    if (!opened) {
        opened = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, url))
        }.isSuccess
    }
    // If both attempts fail, this undoes the session and socket started above, marks the failure
    // for the inline text, and shows a toast. It returns before the success reset.
    if (!opened) {
        setLaunchFailure(true)
        SsoCallbackStore.clear()
        LanroZaPushSocket.disconnect(reason = "Open SSO Custom Tab failed")
        Toast.makeText(context, openFailedMessage, Toast.LENGTH_SHORT).show()
        return
    }
    setLaunchFailure(false)
}
