/*
 * Builds the service-center screen: a header, link cards for manual, FAQ and help, a my-services
 * card for logged-in users, and a floating login prompt for everyone else. ServiceScreen loads the
 * saved profile and, while a device is connected, looks up the product whose model matches the
 * USB-reported name; the link cards read URLs from that product and pass them to openExternalUrl,
 * which opens a browser or shows a toast. A scroll listener hides and shows the shared bottom bar.
 * ServiceOptionCard, ServiceMyServicesCard, ServiceOrderRow and LoginHintBar only lay out content
 * and forward clicks.
 */
package com.lanroza.link.ui.screens.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.lanroza.link.R
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaCatalogApi
import com.lanroza.link.network.LanroZaProduct
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundWarm
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.LocalBottomBarVisibility
import com.lanroza.link.ui.utils.LocalDeviceConnectionState
import com.lanroza.link.ui.utils.ProfilePrefs
import com.lanroza.link.ui.utils.RestoreBottomBarOnReturn
import com.lanroza.link.ui.utils.rememberBackStackEntryResumed

/**
 * Screen state comes from two sources that reload only while the back-stack entry is resumed: the
 * saved profile, which picks the subtitle, the my-services card and the login bar, and the catalog
 * product, which supplies every link URL.
 */
@Composable
fun ServiceScreen(
    navController: NavController,
    backStackEntry: NavBackStackEntry,
) {
    val context = LocalContext.current
    val bottomBarVisibility = LocalBottomBarVisibility.current
    val deviceConnectionState = LocalDeviceConnectionState.current
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Keyed on context so recompositions reuse one communication object instead of fetching it
    // again each frame.
    val communication = remember(context) { UsbCommunication.getInstance(context) }
    // Read once per composition, so the manual link uses whatever language was current when the
    // screen last recomposed.
    var currentLanguageTag = AppLanguageManager.getCurrentLanguageTag(context)

    RestoreBottomBarOnReturn(backStackEntry)

    val isScreenResumed = rememberBackStackEntryResumed(backStackEntry)
    // Collected as state so that a version bump from another screen restarts the profile-reload
    // effect below.
    val profileVersion = ProfilePrefs.version.collectAsState()
    val serviceLinkUnavailable = stringResource(StringResources.SERVICE_LINK_UNAVAILABLE)
    // Shared bottom offset of 72dp, used both for the login bar's position and for the scroll
    // padding that keeps content clear of it.
    val loginHintBottomSpacing = 56.dp + 16.dp

    var localProfile by remember { mutableStateOf(ProfilePrefs.load(context)) }
    var currentProduct by remember { mutableStateOf<LanroZaProduct?>(null) }

    // Reloads the profile on each return to this screen and on each version change; while paused
    // the last loaded profile stays on screen.
    LaunchedEffect(isScreenResumed.value, profileVersion.value) {
        if (isScreenResumed.value) {
            localProfile = ProfilePrefs.load(context)
        }
    }

    // Clearing the product when the screen pauses or the device disconnects means the cards then
    // fall back to the unavailable toast rather than opening links for a product that is no longer
    // attached.
    LaunchedEffect(isScreenResumed.value, deviceConnectionState.value) {
        if (!isScreenResumed.value || !deviceConnectionState.value) {
            currentProduct = null
            return@LaunchedEffect
        }

        // A blank product name becomes null before the lookup, and any exception from the catalog
        // call leaves currentProduct null instead of crashing the effect.
        val model = communication.productName?.takeIf { it.isNotBlank() }
        currentProduct = runCatching { LanroZaCatalogApi.findProductByModel(model) }.getOrNull()
    }

    // Hide the bottom bar while scrolling down and show it again while scrolling up
    LaunchedEffect(scrollState, isScreenResumed.value) {
        // Baseline for the scroll direction; the effect restarts when resume state changes, so the
        // baseline is re-read from the current position.
        var previousScrollValue = scrollState.value
        snapshotFlow { scrollState.value to scrollState.isScrollInProgress }
            .collect { (currentScrollValue, isInProgress) ->
                if (!isScreenResumed.value || !isInProgress) {
                    previousScrollValue = currentScrollValue
                    return@collect
                }

                when {
                    // Example: moving from 100 to 140 hides the bar, then 140 to 90 shows it; an
                    // unchanged value leaves it as it is.
                    currentScrollValue > previousScrollValue -> bottomBarVisibility.value = false
                    currentScrollValue < previousScrollValue -> bottomBarVisibility.value = true
                }

                previousScrollValue = currentScrollValue
            }
    }

    val navBarBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    val loginHintBarHeight = 50.dp
    // With a 24dp navigation bar this is 72 + 24 + 50 + 14 = 160dp; it is applied even when logged
    // in and the login bar is absent.
    val bottomSpacing = loginHintBottomSpacing + navBarBottom + loginHintBarHeight + 14.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundWarm)
    ) {
        // Placed first in the Box, so the banner is drawn underneath the scrolling column, which
        // scrolls over it.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsServiceScreenKt.serviceBanner
        )

        // statusBarsPadding sits before verticalScroll so the inset stays fixed, while the bottom
        // padding after it is added to the scrolled content and appears only at the end of the
        // scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .padding(bottom = bottomSpacing)
        ) {
            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = stringResource(StringResources.SERVICE_CENTER_TITLE),
                color = textDark,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = stringResource(StringResources.SERVICE_CENTER_GREETING),
                color = textDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Logged-in users see the device subtitle; others see the same login hint text that
            // the floating bar shows.
            Text(
                text = if (localProfile.loggedIn) {
                    stringResource(StringResources.EQ_DEVICE_SUBTITLE)
                } else {
                    stringResource(StringResources.SERVICE_LOGIN_HINT)
                },
                color = textSecondary,
                fontSize = 14.sp,
            )

            Spacer(modifier = Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With no product, orEmpty turns the missing URL into an empty string, which
                // openExternalUrl answers with the unavailable toast.
                ServiceOptionCard(
                    title = stringResource(StringResources.SERVICE_MANUAL_TITLE),
                    subtitle = stringResource(StringResources.SERVICE_MANUAL_SUBTITLE),
                    iconRes = R.drawable.ic_manual,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        openExternalUrl(
                            context = context,
                            unavailableMessage = serviceLinkUnavailable,
                            url = currentProduct?.manualUrl(currentLanguageTag).orEmpty(),
                        )
                    },
                )

                // The FAQ and help cards both open the product's resolved target link.
                ServiceOptionCard(
                    title = stringResource(StringResources.SERVICE_FAQ_TITLE),
                    subtitle = stringResource(StringResources.SERVICE_FAQ_SUBTITLE),
                    iconRes = R.drawable.ic_faq,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        openExternalUrl(
                            context = context,
                            unavailableMessage = serviceLinkUnavailable,
                            url = currentProduct?.resolvedTargetLink().orEmpty(),
                        )
                    },
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            ServiceOptionCard(
                title = stringResource(StringResources.SERVICE_HELP_TITLE),
                subtitle = stringResource(StringResources.SERVICE_HELP_SUBTITLE),
                iconRes = R.drawable.ic_help,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    openExternalUrl(
                        context = context,
                        unavailableMessage = serviceLinkUnavailable,
                        url = currentProduct?.resolvedTargetLink().orEmpty(),
                    )
                },
            )

            // Only logged-in users get the my-services card, with its own 14dp gap above it.
            if (localProfile.loggedIn) {
                Spacer(modifier = Modifier.height(14.dp))

                ServiceMyServicesCard()
            }
        }

        // The bar floats over the column with zIndex 1. Its bottom edge sits 82dp plus the nav
        // inset above the screen bottom and its 50dp height puts its top at 132dp plus the inset,
        // so the column's 136dp-plus-inset padding leaves the last content 4dp above it.
        if (!localProfile.loggedIn) {
            LoginHintBar(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(1f)
                    .padding(horizontal = 20.dp)
                    .padding(bottom = loginHintBottomSpacing + navBarBottom + 10.dp),
                onLoginClick = { navController.navigate(Screen.SsoLogin.route) },
            )
        }
    }
}

/**
 * Shows unavailableMessage as a short toast both when the URL is blank and when starting the view
 * activity throws, for example when no app handles the URI, so callers never see an exception.
 */
internal fun openExternalUrl(
    context: Context,
    unavailableMessage: String,
    url: String,
) {
    if (url.isBlank()) {
        Toast.makeText(context, unavailableMessage, Toast.LENGTH_SHORT).show()
        return
    }

    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // NEW_TASK lets the intent start from a context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val didLaunch = runCatching { context.startActivity(intent) }.isSuccess
    if (!didLaunch) {
        Toast.makeText(context, unavailableMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Every card is a fixed 100dp tall and clickable over its whole area. The title is capped at two
 * lines and the subtitle is not, so long subtitles are clipped by the height. Icons are drawn with
 * Color.Unspecified so the drawable keeps its own colours.
 */
@Composable
private fun ServiceOptionCard(
    modifier: Modifier,
    title: String,
    subtitle: String,
    iconRes: Int,
    onClick: () -> Unit,
) {
    Card(
        modifier = modifier
            .height(100.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.Unspecified,
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = textDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
                Text(
                    text = subtitle,
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * The Card's column scope is passed as the receiver so the shared content can lay itself out as
 * column children.
 */
@Composable
private fun ServiceMyServicesCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        // The title, the repair-order rows and the apply button come from the singleton card
        // content, whose strings and drawables exist.
        ComposableSingletonsServiceScreenKt.myServicesCardContent(this)
    }
}

/**
 * Leading icon at 20dp in its own colours, then a title that takes all remaining width through
 * weight, which pushes the tinted chevron to the far end.
 */
@Composable
internal fun ServiceOrderRow(
    iconRes: Int,
    title: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .clickable(onClick = {}),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = title,
            color = textDark,
            fontSize = 18.sp,
            modifier = Modifier.weight(1f),
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = textSecondary,
        )
    }
}

/**
 * Its 50dp height matches loginHintBarHeight in ServiceScreen, which relies on it for the scroll
 * padding; a corner radius of half the height (25dp) makes a pill, and the 34dp login button uses
 * a 17dp radius for the same shape. Only the gold button is clickable, not the whole bar.
 */
@Composable
private fun LoginHintBar(
    modifier: Modifier,
    onLoginClick: () -> Unit,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(25.dp),
        colors = CardDefaults.cardColors(containerColor = textSecondary),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(StringResources.SERVICE_LOGIN_HINT),
                color = textLight,
                fontSize = 13.sp,
            )

            Box(
                modifier = Modifier
                    .height(34.dp)
                    .width(92.dp)
                    .background(primaryGold, RoundedCornerShape(17.dp))
                    .clickable(onClick = onLoginClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(StringResources.SERVICE_LOGIN_ACTION),
                    color = textLight,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
