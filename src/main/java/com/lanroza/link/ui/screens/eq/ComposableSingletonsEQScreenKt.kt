/*
 * Holds the fixed composable pieces of the EQ screen as lambdas: a full-width header image, the
 * search field's placeholder text and icon, and a version footer for a lazy list. Each lambda
 * reads only its own resources and the scope it runs in. None of them hold state, so each one can
 * be reused on every recomposition. The header is the only piece that depends on layout, because
 * it reads maxWidth from its BoxWithConstraintsScope.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.textTertiary

internal object ComposableSingletonsEQScreenKt {
    /**
     * The header height is maxWidth divided by the drawable's width-to-height ratio. For example,
     * a 1080 by 720 intrinsic size gives a ratio of 1.5, so a 360.dp maxWidth yields 240.dp. The
     * takeIf guard drops Size.Unspecified and any zero side. This keeps the division away from an
     * undefined or infinite ratio and uses 340.dp in those cases.
     */
    internal val headerImage: @Composable BoxWithConstraintsScope.() -> Unit =
        {
            val painter = painterResource(R.drawable.bg_eq_top)
            // Keep the image's aspect ratio across the full width; fall back to a fixed height
            val imageHeight =
                painter
                    .intrinsicSize
                    .takeIf { it != Size.Unspecified && it.width > 0f && it.height > 0f }
                    ?.let { intrinsicSize ->
                        maxWidth / (intrinsicSize.width / intrinsicSize.height)
                    }
                    ?: 340.dp
            Image(
                painter = painter,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(imageHeight),
                contentScale = ContentScale.FillWidth,
            )
        }

    /**
     * This is the placeholder text for the search field. It uses the tertiary text colour with an
     * 18 sp size and a 22 sp line height.
     */
    internal val searchPlaceholder: @Composable () -> Unit =
        {
            Text(
                text = stringResource(StringResources.EQ_SEARCH_PLACEHOLDER),
                color = textTertiary,
                fontSize = 18.sp,
                lineHeight = 22.sp,
            )
        }

    /**
     * This is the search icon, fixed at 18.dp square with no content description.
     */
    internal val searchIcon: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.ic_eq_search_large),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }

    /**
     * This is a list item footer. A 4.dp spacer comes first, then full-width text that formats
     * EQ_VERSION_FOOTER with the literal "0.0.1" and has 8.dp of padding below.
     */
    internal val versionFooter: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(StringResources.EQ_VERSION_FOOTER, "0.0.1"),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                color = textTertiary,
                fontSize = 14.sp,
            )
        }

    /**
     * This footer renders the same spacer and version text as the previous lambda.
     */
    internal val editorVersionFooter: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(StringResources.EQ_VERSION_FOOTER, "0.0.1"),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                color = textTertiary,
                fontSize = 14.sp,
            )
        }
}
