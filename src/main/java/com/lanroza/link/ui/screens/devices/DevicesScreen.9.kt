/*
 * Renders a white rounded card with a volume heading, a one- or two-line warning, and a volume
 * slider beneath. The card keeps no state of its own. The caller supplies the current volume, and
 * both callbacks are passed unchanged to CustomVolumeSlider, so the caller owns the value and must
 * recompose with any new one. The warning's highlighting works only if the localized string
 * contains the literal "80%".
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.volumeWarningText

/* -------------------- 音量控制卡片 -------------------- */

@Composable
fun VolumeControlCard(
    modifier: Modifier = Modifier,
    volume: Int,
    onVolumeChange: (Int) -> Unit,
    onDragStateChange: (Boolean) -> Unit
) {
    // The caller's modifier sizes and places the whole card, while the inner column starts from a
    // fresh Modifier so outside padding is not applied twice.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(backgroundWhite)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(StringResources.DEVICE_DETAIL_VOLUME_CONTROL),
                fontSize = 16.sp,
                color = textDark,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(4.dp))
            val fullText = stringResource(StringResources.DEVICE_DETAIL_VOLUME_WARNING)
            // With limit = 2 only the first "80%" splits the text, so "Keep under 80%, not 80%+"
            // gives ["Keep under ", ", not 80%+"] and any later match stays unstyled inside the
            // second part.
            val parts = fullText.split("80%", limit = 2)
            // Highlight the "80%" part of the warning text
            val annotatedText = buildAnnotatedString {
                // When "80%" is absent, split returns just the whole string, so the text is
                // appended plain; getOrNull still guards both indexes against a missing part.
                if (fullText.contains("80%")) {
                    append(parts.getOrNull(0) ?: "")
                    withStyle(SpanStyle(color = volumeWarningText, fontWeight = FontWeight.Medium)) {
                        append("80%")
                    }
                    append(parts.getOrNull(1) ?: "")
                } else {
                    append(fullText)
                }
            }
            // The text is capped at two lines and ends with an ellipsis, so a long translation
            // cannot push the slider down.
            Text(
                text = annotatedText,
                fontSize = 12.sp,
                color = textDark,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(14.dp))
            
            // 使用自定义音量滑块
            CustomVolumeSlider(
                volume,
                onVolumeChange = onVolumeChange,
                onDragStateChange = onDragStateChange
            )
        }
    }
}
