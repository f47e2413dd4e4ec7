/*
 * Shows the app icon, the version read from BuildConfig.VERSION_NAME, and a card of five document
 * rows. Each row pairs a localized title with a path slug. A tap turns the slug into an address
 * with aboutLinkUrl and hands it to openExternalUrl along with the link-unavailable text. The back
 * arrow pops the navigation stack.
 */
package com.lanroza.link.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.BuildConfig
import com.lanroza.link.R
import com.lanroza.link.ui.components.TopAppBar
import com.lanroza.link.ui.screens.service.openExternalUrl
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundWarm
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextSecondary
import com.lanroza.link.ui.utils.HideBottomBarOnEnter

/**
 * App icon, version and the legal documents; each row opens the vendor page named by its slug.
 */
@Composable
fun AboutScreen(navController: NavController) {
    // LocalContext can only be read during composition, so the context is captured here for the
    // tap handlers to use.
    val context = LocalContext.current
    // stringResource is composable and cannot be called inside the clickable lambda, so the text
    // is resolved here and captured by each row.
    val linkUnavailable = stringResource(StringResources.SERVICE_LINK_UNAVAILABLE)
    // The list is rebuilt on each recomposition, and its order is the order on screen. Each slug
    // becomes a path segment of the address, so renaming one changes the page that opens.
    val links = listOf(
        AboutLinkItem(stringResource(StringResources.ABOUT_USER_AGREEMENT), "user-agreement"),
        AboutLinkItem(stringResource(StringResources.ABOUT_PRIVACY_POLICY), "privacy-policy"),
        AboutLinkItem(stringResource(StringResources.ABOUT_PRODUCT_TERMS), "product-terms"),
        AboutLinkItem(stringResource(StringResources.ABOUT_PERSONAL_INFO_LIST), "personal-info-list"),
        AboutLinkItem(stringResource(StringResources.ABOUT_THIRD_PARTY_INFO_LIST), "third-party-info-list")
    )

    HideBottomBarOnEnter(navController)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundWarm)
            .navigationBarsPadding()
    ) {
        TopAppBar(
            title = stringResource(StringResources.ABOUT_TITLE),
            onBackClick = { navController.popBackStack() }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(28.dp))
            // The icon is decorative; a null contentDescription keeps it out of accessibility.
            Image(
                painter = painterResource(id = R.drawable.ic_app_icon),
                contentDescription = null,
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(20.dp))
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The version name is formatted into the localized template through the vararg form of
            // stringResource.
            Text(
                text = stringResource(StringResources.ABOUT_VERSION_FORMAT, BuildConfig.VERSION_NAME),
                color = TextSecondary,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(28.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Column {
                    // Because clickable comes before padding in the modifier chain, the whole
                    // padded row is the tap target, not just its text.
                    links.forEach { link ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The slug is placed between a fixed prefix and a trailing
                                    // slash; for example, "privacy-policy" gives an address that
                                    // ends in "/privacy-policy/".
                                    openExternalUrl(context, linkUnavailable, aboutLinkUrl(link.slug))
                                }
                                .padding(horizontal = 18.dp, vertical = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = link.title, color = TextDark, fontSize = 16.sp)
                            // The chevron is decorative only; the tap is handled by the Row.
                            Icon(
                                painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = TextSecondary
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The documents live on the vendor site beside the contact and retailer pages of the Profile tab.
 */
private fun aboutLinkUrl(slug: String): String = "https://www.vendor.example/$slug/"
