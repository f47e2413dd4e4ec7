/*
 * Draws the device banner image and a centred playback status label. DeviceImageSection builds one
 * cached Coil request per URL and feeds its single painter to two stacked images. The lower image
 * is blurred. The upper one stays sharp, but its four edges are erased with gradient masks, so the
 * blur shows through at the borders. PlayingStatus only picks between two localized strings from a
 * boolean.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.textSecondary

/**
 * Blur radius for the lower copy that shows through the faded borders.
 */
private val DeviceBannerEdgeBlurRadius = 18.dp
/**
 * Depth of each edge fade. At draw time it is capped at half the shorter side of the box.
 */
private val DeviceBannerEdgeFeather = 34.dp

@Composable
internal fun DeviceImageSection(
    bannerImageUrl: String,
    imageHeight: Dp = 255.dp
) {
    val context = LocalContext.current
    // Using the same prefixed key for memory and disk means one URL always maps to one cache entry
    // in both caches.
    val cacheKey = "device-banner:$bannerImageUrl"
    // The request is rebuilt only when the URL or context changes, so recomposition reuses it.
    // Both Image calls below draw from the one painter made from it.
    val imageRequest = remember(bannerImageUrl, context) {
        ImageRequest.Builder(context)
            .data(bannerImageUrl)
            .memoryCacheKey(cacheKey)
            .diskCacheKey(cacheKey)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build()
    }
    val imagePainter = rememberAsyncImagePainter(imageRequest)

    // clipToBounds stops the blurred copy from drawing past the box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(imageHeight)
            .clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        // Show device image only if URL is not blank
        if (bannerImageUrl.isNotBlank()) {
            // Bottom layer: the full image blurred and cropped to fill the box.
            Image(
                painter = imagePainter,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .blur(DeviceBannerEdgeBlurRadius),
                contentScale = ContentScale.Crop
            )
            // Sharp copy on top with its edges faded out, so the blurred copy shows at the borders
            Image(
                painter = imagePainter,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Offscreen compositing makes the DstOut masks erase only this layer's
                        // pixels. Without it they would also cut through the blurred copy
                        // underneath.
                        compositingStrategy = CompositingStrategy.Offscreen
                    }
                    .drawWithCache {
                        // For example, at density 2 the 34dp feather is 68px. In a 100px-wide box
                        // it is coerced to 50px, so the left and right fades meet at the middle
                        // and never cross.
                        val feather = DeviceBannerEdgeFeather
                            .toPx()
                            .coerceAtMost(minOf(size.width / 2f, size.height / 2f))
                        onDrawWithContent {
                            drawContent()
                            // A zero feather happens when the box has no width or height. Skipping
                            // here avoids drawing gradients whose start and end coincide.
                            if (feather <= 0f) return@onDrawWithContent
                            // With DstOut, the mask's alpha removes alpha from the image. Black at
                            // the top edge erases it fully, and transparent at the feather depth
                            // leaves it untouched.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(Color.Black, Color.Transparent),
                                    startY = 0f,
                                    endY = feather
                                ),
                                topLeft = Offset.Zero,
                                size = Size(size.width, feather),
                                blendMode = BlendMode.DstOut
                            )
                            // Bottom strip, with the gradient reversed so the erasing is strongest
                            // at the bottom edge.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color.Black),
                                    startY = size.height - feather,
                                    endY = size.height
                                ),
                                topLeft = Offset(0f, size.height - feather),
                                size = Size(size.width, feather),
                                blendMode = BlendMode.DstOut
                            )
                            // Left strip. Corners fall under two masks, so they fade out faster
                            // than the straight edges.
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(Color.Black, Color.Transparent),
                                    startX = 0f,
                                    endX = feather
                                ),
                                topLeft = Offset.Zero,
                                size = Size(feather, size.height),
                                blendMode = BlendMode.DstOut
                            )
                            // Right strip, ending fully erased at the right edge.
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(Color.Transparent, Color.Black),
                                    startX = size.width - feather,
                                    endX = size.width
                                ),
                                topLeft = Offset(size.width - feather, 0f),
                                size = Size(feather, size.height),
                                blendMode = BlendMode.DstOut
                            )
                        }
                    },
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Shows a centred, secondary-coloured line of text saying whether system media is playing.
 */
@Composable
internal fun PlayingStatus(isSystemMediaPlaying: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The string is chosen during composition, so the label updates whenever the flag passed
        // in changes.
        val statusLabel = if (isSystemMediaPlaying) {
            stringResource(StringResources.DEVICE_DETAIL_PLAYING)
        } else {
            stringResource(StringResources.DEVICE_DETAIL_NOT_PLAYING)
        }
        Text(
            text = statusLabel,
            color = textSecondary,
            fontSize = 14.sp
        )
    }
}
