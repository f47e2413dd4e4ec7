/*
 * Draws the devices screen's feature cards: a row of two tappable cards built from one shared card
 * composable, plus a full-width LED indicator card. None of these composables keeps state. Titles,
 * the enabled flag and every click or toggle action come from the caller, so a tap only calls
 * back, and the caller must recompose with new values.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.textDark

@Composable
fun FeatureToggleCards(
    classOutputTitle: String,
    onClassOutputClick: () -> Unit,
    lowLatencyTitle: String,
    onLowLatencyClick: () -> Unit,
    cardCornerRadius: Dp,
    moduleSpacing: Dp
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(moduleSpacing),
        verticalAlignment = Alignment.Top
    ) {
        // Both cards get weight 1f, so they split the width left after the single moduleSpacing
        // gap evenly. For example, a 360dp row with 12dp spacing gives each card 174dp.
        FeatureCard(
            modifier = Modifier.weight(1f),
            title = classOutputTitle,
            iconRes = R.drawable.ic_feature_class_a,
            onClick = onClassOutputClick,
            cardCornerRadius = cardCornerRadius
        )
        FeatureCard(
            modifier = Modifier.weight(1f),
            title = lowLatencyTitle,
            iconRes = R.drawable.ic_feature_low_latency,
            onClick = onLowLatencyClick,
            cardCornerRadius = cardCornerRadius
        )
    }
}

@Composable
fun FeatureCard(
    modifier: Modifier = Modifier,
    title: String,
    iconRes: Int,
    onClick: () -> Unit,
    cardCornerRadius: Dp
) {
    // clickable covers the whole 72dp card, so a tap anywhere inside it calls onClick, not only a
    // tap on the icon or the title.
    Card(
        modifier = modifier
            .height(72.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An Unspecified tint keeps the drawable's own colors. contentDescription is null
            // because the title beside the icon already names the card.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.Unspecified
            )
            // With weight 1f, the title takes all the width left after the padding, the 32dp icon
            // and the 12dp gap, so a long title wraps within that space instead of pushing the
            // icon aside.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = textDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
fun LedIndicatorCard(
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
    cardCornerRadius: Dp,
    titleOverride: String? = null,
    iconRes: Int = R.drawable.ic_feature_led
) {
    // The haptic handle is read here during composition and passed to ledIndicatorCardContent,
    // together with the caller's enabled flag and toggle callback.
    val feedback: HapticFeedback = LocalHapticFeedback.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        ledIndicatorCardContent(
            iconRes = iconRes,
            titleOverride = titleOverride,
            isEnabled = isEnabled,
            feedback = feedback,
            onToggle = onToggle
        )
    }
}
