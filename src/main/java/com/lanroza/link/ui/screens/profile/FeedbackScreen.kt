/*
 * Collects a feedback text and a contact, sends both through submitFeedbackAction and reports the
 * outcome in a dialog. All form state lives in remembered MutableState holders that are passed
 * down by reference. The two cards write the text holders directly, and submitFeedbackAction
 * receives those holders, the busy flag, both result flags and the error message. The screen only
 * raises the busy flag and launches the call; which dialog appears then depends on the flags that
 * call sets.
 */
package com.lanroza.link.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.R
import com.lanroza.link.ui.components.TopAppBar
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundWarm
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight
import com.lanroza.link.ui.theme.TextSecondary
import com.lanroza.link.ui.theme.TextTertiary
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import kotlinx.coroutines.launch

/**
 * Feedback form, opened from the Profile tab only while logged in. Submit hands both fields to
 * submitFeedbackAction; a text under 10 characters or a lost login comes back as the failure
 * dialog with the server-side or API message.
 */
@Composable
fun FeedbackScreen(navController: NavController) {
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving the screen cancels a submit that is still
    // running.
    val scope = rememberCoroutineScope()
    // remember keeps each holder across recompositions. Children and submitFeedbackAction write
    // these same objects, and the screen reads them back.
    val feedbackText = remember { mutableStateOf("") }
    val contactText = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val showSubmitSuccess = remember { mutableStateOf(false) }
    val showSubmitFailure = remember { mutableStateOf(false) }
    // An empty message means no text came back; the failure dialog then falls back to the
    // localized default through ifBlank.
    val submitErrorMessage = remember { mutableStateOf("") }

    HideBottomBarOnEnter(navController)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundWarm)
            .navigationBarsPadding()
    ) {
        TopAppBar(
            title = stringResource(StringResources.FEEDBACK_TITLE),
            onBackClick = { navController.popBackStack() }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            // The feedback card has no hint and is multi-line, which gives it a minimum height of
            // six lines.
            FeedbackCard(
                title = stringResource(StringResources.FEEDBACK_SECTION_TITLE),
                hint = null,
                value = feedbackText,
                placeholder = stringResource(StringResources.FEEDBACK_PLACEHOLDER),
                singleLine = false
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The contact card is single-line and shows a hint under its title.
            FeedbackCard(
                title = stringResource(StringResources.FEEDBACK_CONTACT_TITLE),
                hint = stringResource(StringResources.FEEDBACK_CONTACT_HINT),
                value = contactText,
                placeholder = stringResource(StringResources.FEEDBACK_CONTACT_PLACEHOLDER),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Color.Unspecified leaves the drawable's own colours untinted.
                Icon(
                    painter = painterResource(id = R.drawable.ic_feedback_notice),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.Unspecified
                )
                Text(
                    text = stringResource(StringResources.FEEDBACK_NOTICE),
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            }
            Spacer(modifier = Modifier.height(24.dp))

            // isSubmitting goes up here and submitFeedbackAction lowers it after either outcome,
            // so a second tap cannot send the same text twice.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(PrimaryGold, RoundedCornerShape(25.dp))
                    .clickable(enabled = !isSubmitting.value) {
                        isSubmitting.value = true
                        scope.launch {
                            // The holders themselves are passed, not their values, so the call
                            // reads the current texts and sets the flags that open the dialogs
                            // below.
                            submitFeedbackAction(
                                isSubmitting,
                                context,
                                feedbackText,
                                contactText,
                                showSubmitSuccess,
                                submitErrorMessage,
                                showSubmitFailure
                            )
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(StringResources.FEEDBACK_SUBMIT),
                    color = TextLight,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // On close the flag is cleared first and then the screen pops, so after a success the user
    // goes back to the previous page.
    if (showSubmitSuccess.value) {
        FeedbackResultDialog(
            title = stringResource(StringResources.FEEDBACK_SUBMIT_SUCCESS_TITLE),
            message = stringResource(StringResources.FEEDBACK_SUBMIT_SUCCESS_MESSAGE),
            action = stringResource(StringResources.FEEDBACK_SUBMIT_SUCCESS_ACTION),
            onClose = {
                showSubmitSuccess.value = false
                navController.popBackStack()
            }
        )
    }
    // ifBlank treats an empty or whitespace-only message as missing, so "  " shows the localized
    // failure text.
    if (showSubmitFailure.value) {
        FeedbackResultDialog(
            title = stringResource(StringResources.FEEDBACK_SUBMIT_FAILED_TITLE),
            message = submitErrorMessage.value
                .ifBlank { stringResource(StringResources.FEEDBACK_SUBMIT_FAILED_MESSAGE) },
            action = stringResource(StringResources.FEEDBACK_SUBMIT_FAILED_ACTION),
            onClose = { showSubmitFailure.value = false }
        )
    }
}

/**
 * Draws one titled card around a text field bound to the given holder; every edit is written
 * straight back, so the holder is the field's only source of text.
 */
@Composable
private fun FeedbackCard(
    title: String,
    hint: String?,
    value: MutableState<String>,
    placeholder: String,
    singleLine: Boolean
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = title, color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A null hint removes the hint row entirely rather than leaving an empty Text.
            if (hint != null) {
                Text(text = hint, color = TextSecondary, fontSize = 13.sp)
            }
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = value.value,
                onValueChange = { value.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = placeholder, color = TextTertiary) },
                singleLine = singleLine,
                minLines = if (singleLine) 1 else 6
            )
        }
    }
}

/**
 * Builds a one-button dialog; the button and a dismiss by back or by tapping outside both call
 * onClose, so the same close logic runs either way.
 */
@Composable
private fun FeedbackResultDialog(
    title: String,
    message: String,
    action: String,
    onClose: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text(text = action, color = PrimaryGold)
            }
        },
        title = { Text(text = title, color = TextDark) },
        text = { Text(text = message, color = TextSecondary) },
        containerColor = BackgroundWhite
    )
}
