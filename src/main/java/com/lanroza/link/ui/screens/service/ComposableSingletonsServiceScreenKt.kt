/*
 * Holds two reusable composable lambdas for the service screen. The first draws a banner image
 * whose height follows the drawable's own proportions at the available width. The second lays out
 * a card body: a gold accent bar beside a title, two service order rows, and a full-width gold
 * button. Both rely only on their receiver scope and on string and drawable resources, so no
 * caller state is shared between them.
 */
package com.lanroza.link.ui.screens.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight

/**
 * Cached lambda instances for ServiceScreen.
 * These singletons are used to avoid lambda recreation during recomposition.
 */
object ComposableSingletonsServiceScreenKt {
    // Banner image with constraint scope.
    val serviceBanner: @Composable BoxWithConstraintsScope.() -> Unit = {
        val bannerPainter = painterResource(R.drawable.bg_service)
        val bannerIntrinsicSize = bannerPainter.intrinsicSize
        val bannerAspectRatio = if (bannerIntrinsicSize == Size.Unspecified ||
            bannerIntrinsicSize.width <= 0f ||
            bannerIntrinsicSize.height <= 0f
        ) {
            // A painter with no intrinsic size, or with a zero or negative width or height, yields
            // no ratio, so the division below never runs on an unusable size.
            null
        } else {
            // Width over height, so a 1080 by 540 drawable gives a ratio of 2.0.
            bannerIntrinsicSize.width / bannerIntrinsicSize.height
        }
        val bannerWidth = maxWidth
        val bannerHeightDp = if (bannerAspectRatio != null) {
            // Dividing the measured maxWidth by the ratio keeps the drawable's proportions, so
            // 360.dp wide at ratio 2.0 gives 180.dp tall, matching what ContentScale.FillWidth
            // renders.
            bannerWidth / bannerAspectRatio
        } else {
            // A fixed height is used only when the painter gives no usable ratio.
            260.dp
        }

        Image(
            painter = bannerPainter,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(bannerHeightDp),
            contentScale = ContentScale.FillWidth
        )
    }

    // Card content: title and repair actions.
    val myServicesCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 3 by 16 dp gold bar with rounded corners sits beside the title as an accent,
                // centred on it by the row's vertical alignment.
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 16.dp)
                        .background(
                            color = PrimaryGold,
                            shape = RoundedCornerShape(2.dp)
                        )
                )
                Text(
                    text = stringResource(StringResources.SERVICE_MY_SERVICES),
                    color = TextDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Each row gets only an icon and a title, so its look and any behaviour come from
            // ServiceOrderRow itself.
            ServiceOrderRow(
                iconRes = R.drawable.ic_eq_search_large,
                title = stringResource(StringResources.SERVICE_QUERY_REPAIR_ORDER)
            )
            ServiceOrderRow(
                iconRes = R.drawable.ic_firmware_release_notes,
                title = stringResource(StringResources.SERVICE_MY_REPAIR_ORDER)
            )

            Spacer(modifier = Modifier.height(10.dp))

            // A corner radius of 25.dp is half the 50.dp height, so both ends of the button are
            // fully rounded.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(PrimaryGold, RoundedCornerShape(25.dp))
                    .clickable { },
                contentAlignment = Alignment.Center
            ) {
                // The label is centred in the button by the box's contentAlignment.
                Text(
                    text = stringResource(StringResources.SERVICE_REPAIR_APPLY),
                    color = TextLight,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
