/*
 * Renders the profile tab: a header that switches between a signed-in block (avatar, time-of-day
 * greeting, personal-settings button) and a sign-in prompt, then menu cards that either navigate
 * within the app or open web pages through an external activity. Profile data comes from
 * ProfilePrefs: it is loaded once into profileState and reloaded while the back-stack entry is
 * resumed or the prefs version changes, and every logged-in check reads that state. Scrolling
 * drives the shared bottom-bar visibility flag. Logout goes through ProfileLogoutDialog, built on
 * AnimatedProfileDialog; confirming copies the stored credentials and hands them to performLogout
 * on the screen's coroutine scope.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanroza.link.R
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaHttpClient
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundButtonDisabled
import com.lanroza.link.ui.theme.BackgroundSoft
import com.lanroza.link.ui.theme.BackgroundWarm
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight
import com.lanroza.link.ui.theme.TextSecondary
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.LocalBottomBarVisibility
import com.lanroza.link.ui.utils.ProfilePrefs
import com.lanroza.link.ui.utils.RestoreBottomBarOnReturn
import com.lanroza.link.ui.utils.rememberBackStackEntryResumed
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen entry point; it needs the NavBackStackEntry as well as the controller because resume
 * state and bottom-bar restoration are tracked per back-stack entry, not per composition.
 */
@Composable
fun ProfileScreen(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    // Read during composition and captured by the external-link click handlers, so the links
    // follow the language that was active when the screen last recomposed.
    val appLanguageTag = AppLanguageManager.getCurrentLanguageTag(context)
    val bottomBarVisibility = LocalBottomBarVisibility.current
    val scrollState = rememberScrollState()
    RestoreBottomBarOnReturn(backStackEntry)
    val isScreenResumed = rememberBackStackEntryResumed(backStackEntry)
    val profileVersion by ProfilePrefs.version.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Both messages are resolved here, during composition, so the click handler and the logout
    // coroutine below can use plain strings instead of looking up resources outside composition.
    val logoutFailedText = stringResource(StringResources.PROFILE_LOGOUT_FAILED_MESSAGE)
    val feedbackLoginRequiredText = stringResource(StringResources.FEEDBACK_LOGIN_REQUIRED)
    // Seeded synchronously from ProfilePrefs so the first frame already shows the right signed-in
    // or signed-out layout; the effect below keeps it current afterwards.
    val profileState = remember { mutableStateOf(ProfilePrefs.load(context)) }
    // Controls only whether the overlay is composed; the dialog itself resets it through onDismiss
    // once its closing animation has had time to run.
    val showLogoutConfirm = remember { mutableStateOf(false) }

    // Keyed on both values, so a prefs change that arrives while another screen is on top is
    // skipped here and picked up by the reload that runs when this entry resumes again.
    LaunchedEffect(isScreenResumed.value, profileVersion) {
        if (isScreenResumed.value) {
            profileState.value = ProfilePrefs.load(context)
        }
    }

    // Restarting the effect on resume changes discards the old collector, so lastScroll is
    // re-seeded from the current offset and stale positions from before navigation are never
    // compared.
    LaunchedEffect(scrollState, isScreenResumed.value) {
        var lastScroll = scrollState.value
        // Pairs the offset with isScrollInProgress so only real scroll gestures and their flings
        // move the bar; offset changes with no scroll in progress update lastScroll but never
        // toggle visibility.
        snapshotFlow { scrollState.value to scrollState.isScrollInProgress }
            .collect { (scrollValue, isScrolling) ->
                // Hide the bottom bar while scrolling down, show it again when scrolling up
                if (isScreenResumed.value && isScrolling) {
                    // Example: an offset going from 300 to 340 while dragging hides the bar, going
                    // from 340 to 320 shows it; an unchanged offset leaves it as it is.
                    if (scrollValue > lastScroll) {
                        bottomBarVisibility.value = false
                    } else if (scrollValue < lastScroll) {
                        bottomBarVisibility.value = true
                    }
                }
                // Updated on every emission, including ignored ones, so the next comparison always
                // measures from the latest known offset.
                lastScroll = scrollValue
            }
    }

    // The outer Box stacks the scrolling column and, when shown, the logout overlay; the overlay
    // is emitted last, so it draws above the menu and takes its touches.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundWarm)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        }

        // statusBarsPadding comes before verticalScroll, so the inset stays fixed at the top
        // instead of scrolling away with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = stringResource(StringResources.NAV_PROFILE),
                color = TextDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Signed-in users get a centred avatar, greeting and settings button; signed-out users
            // get a title row with a login button that routes to the SSO screen.
            if (profileState.value.loggedIn) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .background(BackgroundSoft, RoundedCornerShape(60.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A blank avatar string counts as no avatar, so only non-blank values are
                        // turned into an asset URL and requested through Coil.
                        val avatarUrl = profileState.value.avatar.takeIf { it.isNotBlank() }
                        if (avatarUrl != null) {
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(LanroZaHttpClient.resolveAssetUrl(avatarUrl))
                                    .crossfade(true)
                                    .build(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(120.dp)
                                    .clip(RoundedCornerShape(60.dp))
                            )
                        } else {
                            // Fallback initial: an empty nickname gives "" and a nickname starting
                            // with a space gives " ", and both are blank, so "A" is shown instead.
                            Text(
                                text = profileState.value.nickname.take(1).ifBlank { "A" },
                                color = PrimaryGold,
                                fontSize = 40.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    // Joins the nickname and the greeting chosen by the current hour, for example
                    // nickname "Mia" at 09:00 gives "Mia, " followed by the morning greeting text.
                    Text(
                        text = profileState.value.nickname + ", " + stringResource(profileGreetingStringResId()),
                        color = TextDark,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .height(42.dp)
                            .background(BackgroundSoft, RoundedCornerShape(21.dp))
                            .clickable {
                                navController.navigate(Screen.ProfilePersonalSettings.route)
                            }
                            .padding(horizontal = 22.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(StringResources.PROFILE_PERSONAL_SETTINGS),
                            color = PrimaryGold,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = stringResource(StringResources.PROFILE_MEMBER_TITLE),
                            color = TextDark,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(StringResources.PROFILE_MEMBER_SUBTITLE),
                            color = TextSecondary,
                            fontSize = 14.sp
                        )
                    }
                    Box(
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .height(36.dp)
                            .background(PrimaryGold, RoundedCornerShape(18.dp))
                            .clickable {
                                navController.navigate(Screen.SsoLogin.route)
                            }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(StringResources.PROFILE_LOGIN_ACTION),
                            color = TextLight,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // Contact and retailer links ignore sign-in state; each opens a language-dependent web
            // page outside the app.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Column {
                    ProfileMenuRow(
                        iconRes = R.drawable.ic_profile_contact,
                        title = stringResource(StringResources.PROFILE_CONTACT_US),
                        onClick = {
                            openProfileExternalLink(appLanguageTag, context, ProfileExternalLink.Contact)
                        }
                    )
                    ProfileMenuRow(
                        iconRes = R.drawable.ic_profile_retail,
                        title = stringResource(StringResources.PROFILE_FIND_RETAIL),
                        onClick = {
                            openProfileExternalLink(appLanguageTag, context, ProfileExternalLink.Retailer)
                        }
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Column {
                    ProfileMenuRow(
                        iconRes = R.drawable.ic_profile_settings,
                        title = stringResource(StringResources.PROFILE_SETTINGS),
                        onClick = { navController.navigate(Screen.Settings.route) }
                    )
                    // The feedback screen is reachable only when signed in; otherwise the row
                    // stays tappable but just shows a short toast.
                    ProfileMenuRow(
                        iconRes = R.drawable.ic_profile_feedback,
                        title = stringResource(StringResources.PROFILE_FEEDBACK),
                        onClick = {
                            if (profileState.value.loggedIn) {
                                navController.navigate(Screen.Feedback.route)
                            } else {
                                Toast.makeText(context, feedbackLoginRequiredText, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                    ProfileMenuRow(
                        iconRes = R.drawable.ic_profile_about,
                        title = stringResource(StringResources.PROFILE_ABOUT_LINK),
                        onClick = { navController.navigate(Screen.About.route) }
                    )
                }
            }
            // Account security and logout cards exist only for signed-in users, so the logout
            // dialog cannot be opened from the signed-out layout.
            if (profileState.value.loggedIn) {
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    Column {
                        ProfileMenuRow(
                            iconRes = R.drawable.ic_profile_settings,
                            title = stringResource(StringResources.PROFILE_ACCOUNT_SECURITY),
                            onClick = {
                                openProfileExternalLink(appLanguageTag, context, ProfileExternalLink.AccountCenter)
                            }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    Column {
                        ProfileMenuRow(
                            iconRes = R.drawable.ic_profile_about,
                            title = stringResource(StringResources.PROFILE_LOGOUT),
                            onClick = {
                                showLogoutConfirm.value = true
                            }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(if (profileState.value.loggedIn) 96.dp else 24.dp))
        }

        // The overlay is composed only while the flag is set, so each opening starts
        // AnimatedProfileDialog from fresh remembered state and replays its entry animation.
        if (showLogoutConfirm.value) {
            ProfileLogoutDialog(
                onDismiss = { showLogoutConfirm.value = false },
                onConfirm = {
                    val userUuid = profileState.value.userUuid
                    val accessToken = profileState.value.accessToken
                    val refreshToken = profileState.value.refreshToken
                    coroutineScope.launch {
                        performLogout(
                            context,
                            accessToken,
                            refreshToken,
                            logoutFailedText,
                            userUuid,
                            profileState
                        )
                    }
                }
            )
        }
    }
}

/**
 * Chooses the greeting from the device's current hour in its default time zone. Hours 5 to 11 give
 * morning, 12 to 17 afternoon, and everything else, including 0 to 4, evening; for example hour 4
 * gives evening and hour 12 gives afternoon. It is called during composition, so the greeting
 * changes only when the screen recomposes for some other reason.
 */
private fun profileGreetingStringResId(): Int {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when (hour) {
        in 5 until 12 -> StringResources.PROFILE_GREETING_MORNING
        in 12 until 18 -> StringResources.PROFILE_GREETING_AFTERNOON
        else -> StringResources.PROFILE_GREETING_EVENING
    }
}

/**
 * Builds the target URL and opens it with an ACTION_VIEW intent, leaving the choice of handling
 * app to the system.
 */
private fun openProfileExternalLink(
    languageTag: String,
    context: Context,
    link: ProfileExternalLink
) {
    val url = profileExternalUrl(languageTag, link)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // Required when starting an activity from a context that may not be an Activity, such as
        // the application context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If no app can handle the URL, or starting it throws for another reason, the exception is
    // dropped and the tap simply does nothing.
    runCatching {
        context.startActivity(intent)
    }
}

/**
 * Maps a link kind to its URL; contact and retailer pages have English and non-English variants,
 * while the account-center page is the same for every language. The when has no else branch, so a
 * new ProfileExternalLink case needs a branch here before this compiles.
 */
private fun profileExternalUrl(languageTag: String, link: ProfileExternalLink): String {
    // Lowercasing with Locale.ROOT keeps the check independent of the device locale, so "EN-us"
    // and "en-GB" both become tags starting with "en" and pick the English pages, while "zh-TW"
    // does not.
    val normalizedTag = languageTag.lowercase(Locale.ROOT)
    val isEnglish = normalizedTag.startsWith("en")
    return when (link) {
        ProfileExternalLink.Contact ->
            if (isEnglish) "https://www.vendor.example/en/contact/" else "https://www.vendor.example/contact-us/"
        ProfileExternalLink.Retailer ->
            if (isEnglish) "https://www.vendor.example/en/how-to-order/" else "https://www.vendor.example/how-to-order/"
        ProfileExternalLink.AccountCenter ->
            "https://accounts.vendor.example/user"
    }
}

/**
 * Logout confirmation content. Cancel only closes the overlay; confirm runs onConfirm first and
 * then starts the close animation, so the logout is launched even though the dialog is dismissed
 * right after.
 */
@Composable
private fun ProfileLogoutDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // AnimatedProfileDialog supplies dismissWithAnimation, which the buttons must use instead of
    // onDismiss so the fade and scale-out run before the overlay is removed.
    AnimatedProfileDialog(onDismissRequest = onDismiss) { dismissWithAnimation ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Unspecified tint keeps the drawable's own colors instead of applying the content
                // color.
                Icon(
                    painter = painterResource(id = R.drawable.ic_reset_confirm),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color.Unspecified
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(StringResources.PROFILE_LOGOUT_CONFIRM_TITLE),
                    color = TextDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = stringResource(StringResources.PROFILE_LOGOUT_CONFIRM_MESSAGE),
                    color = TextDark,
                    fontSize = 16.sp
                )
                Spacer(modifier = Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .background(BackgroundButtonDisabled, RoundedCornerShape(25.dp))
                            .clickable(onClick = dismissWithAnimation),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(StringResources.COMMON_CANCEL),
                            color = TextSecondary,
                            fontSize = 18.sp
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .background(PrimaryGold, RoundedCornerShape(25.dp))
                            .clickable {
                                onConfirm()
                                dismissWithAnimation()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(StringResources.PROFILE_LOGOUT_CONFIRM_ACTION),
                            color = TextLight,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a dimmed full-screen scrim with centred content that fades and scales in on entry and out
 * on exit. visible drives the three animations, and closing guards the exit so it runs once. The
 * caller's onDismissRequest is invoked only after the exit delay, and content receives
 * requestClose so its buttons can start the same animated close.
 */
@Composable
private fun AnimatedProfileDialog(
    onDismissRequest: () -> Unit,
    content: @Composable (dismissWithAnimation: () -> Unit) -> Unit
) {
    // Starts false so the first frame has zero alpha and 0.92 scale; the launch effect then flips
    // it, which makes the animations run toward their visible targets.
    val visible = remember { mutableStateOf(false) }
    val closing = remember { mutableStateOf(false) }
    val scrimAlpha = animateFloatAsState(
        targetValue = if (visible.value) 0.55f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "profileDialogScrimAlpha"
    )
    val contentAlpha = animateFloatAsState(
        targetValue = if (visible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "profileDialogContentAlpha"
    )
    // The scale uses a longer tween (220 ms) than the two fades (180 ms), so the content finishes
    // growing slightly after it becomes fully opaque.
    val contentScale = animateFloatAsState(
        targetValue = if (visible.value) 1f else 0.92f,
        animationSpec = tween(durationMillis = 220),
        label = "profileDialogContentScale"
    )
    // Repeated taps on the scrim or the buttons while closing are ignored, so onDismissRequest is
    // scheduled at most once per opening.
    val requestClose = {
        if (!closing.value) {
            closing.value = true
            visible.value = false
        }
    }

    LaunchedEffect(Unit) {
        visible.value = true
    }
    // Waits 160 ms, a little less than the 180 ms fades, before telling the caller to remove the
    // dialog; the last part of the fade is therefore cut off when the overlay leaves composition.
    LaunchedEffect(closing.value) {
        if (closing.value) {
            delay(160)
            onDismissRequest()
        }
    }

    // The scrim clickable has no ripple and closes the dialog on any tap outside the content; its
    // alpha follows scrimAlpha from 0 up to 0.55.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha.value))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = requestClose
            ),
        contentAlignment = Alignment.Center
    ) {
        // graphicsLayer applies alpha and scale at draw time, so the animation does not change
        // layout size or position.
        Box(
            modifier = Modifier
                .graphicsLayer {
                    alpha = contentAlpha.value
                    scaleX = contentScale.value
                    scaleY = contentScale.value
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                ),
            contentAlignment = Alignment.TopStart
        ) {
            content(requestClose)
        }
    }
}

/**
 * One menu entry: an icon and title on the left and a chevron on the right. When onClick is null
 * the row gets no clickable modifier at all, so it shows no ripple and ignores taps.
 */
@Composable
private fun ProfileMenuRow(
    iconRes: Int,
    title: String,
    onClick: (() -> Unit)? = null
) {
    // clickable comes before padding, so the whole padded row, not just its text, is the touch
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unspecified tint keeps the menu icon's original colors, while the chevron below is
            // tinted with TextSecondary.
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.Unspecified
            )
            Text(
                text = title,
                color = TextDark,
                fontSize = 16.sp
            )
        }
        Icon(
            painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TextSecondary
        )
    }
}
