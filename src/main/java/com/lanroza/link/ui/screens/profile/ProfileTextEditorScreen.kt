/*
 * Edits one text field of the user's profile, either the nickname or the bio as chosen by
 * editorType, and sends the trimmed text to the server. The field starts from the profile loaded
 * through ProfilePrefs, and input past the length limit is refused. Save first opens a
 * confirmation bottom sheet, whose confirm button calls saveValue; that launches LanroZaUserApi's
 * update in a coroutine. On success the sheet closes and the screen pops back; on failure a toast
 * appears and confirm can be tapped again. The nickname and bio modes differ in labels, length
 * limit, line count and whether a blank value can be saved.
 */
package com.lanroza.link.ui.screens.profile

import android.widget.Toast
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.*
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileTextEditorScreen(navController: NavController, editorType: ProfileEditorType) {
    val context = LocalContext.current
    // Collected as state so that each new ProfilePrefs.version value recomposes this screen and,
    // through the key on the next line, reloads profileData.
    val version by ProfilePrefs.version.collectAsState()
    // Reloaded only when version changes; on other recompositions the previous load result is
    // reused.
    val profileData = remember(version) { ProfilePrefs.load(context) }
    val scope = rememberCoroutineScope()

    // Only Nickname is tested, so any other editorType gets the bio strings here and in every
    // other branch of this screen.
    val fieldLabel = if (editorType == ProfileEditorType.Nickname) {
        stringResource(StringResources.PROFILE_EDIT_NICKNAME_LABEL)
    } else {
        stringResource(StringResources.PROFILE_EDIT_BIO_LABEL)
    }
    val title = if (editorType == ProfileEditorType.Nickname) {
        stringResource(StringResources.PROFILE_EDIT_NICKNAME_TITLE)
    } else {
        stringResource(StringResources.PROFILE_EDIT_BIO_TITLE)
    }
    // This remember has no key, so the field is seeded once from the first profileData; a later
    // reload after a version change does not overwrite what the user has typed.
    var value by remember {
        mutableStateOf(
            if (editorType == ProfileEditorType.Nickname) profileData.nickname else profileData.bio,
        )
    }
    var showConfirmSheet by remember { mutableStateOf(false) }
    // Raised while an update is in flight, so a second confirm tap starts no second save.
    var isSaving by remember { mutableStateOf(false) }
    val saveFailedMessage = stringResource(StringResources.PROFILE_SAVE_FAILED_MESSAGE)
    // Counted in String.length units; the same number caps input in onValueChange and is shown in
    // the counter.
    val maxLength = if (editorType == ProfileEditorType.Nickname) 35 else 100

    // Closes over this composition's state, so it reads the current value at call time; the
    // isSaving check makes a second call a no-op until a failure clears the flag.
    fun saveValue() {
        if (isSaving) return
        isSaving = true
        scope.launch {
            // Only the saved copy is trimmed; the field and its counter keep the spaces, so "  Ann
            // " shows 6 characters but saves as "Ann".
            val trimmed = value.trim()
            // Any exception thrown by the update call becomes a failure result instead of escaping
            // the coroutine.
            runCatching {
                if (editorType == ProfileEditorType.Nickname) {
                    LanroZaUserApi.updateNickname(context, trimmed)
                } else {
                    LanroZaUserApi.updateBio(context, trimmed)
                }
            }.onSuccess {
                // isSaving is left true on success because the screen is leaving and no further
                // save should start.
                showConfirmSheet = false
                navController.popBackStack()
            }.onFailure { error ->
                isSaving = false
                Toast.makeText(context, error.message ?: saveFailedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    HideBottomBarOnEnter(navController)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundWarm)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leaves without saving; the typed text lives only in remembered state and is
                // discarded.
                Text(
                    text = stringResource(StringResources.COMMON_CANCEL),
                    modifier = Modifier.clickable { navController.popBackStack() },
                    color = TextDark,
                    fontSize = 18.sp,
                )
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = TextDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // Save only opens the confirmation sheet. A nickname that is empty or
                // whitespace-only (isBlank) disables it and greys it out; a bio has no such check,
                // so a blank bio can be confirmed and is sent as an empty string after trimming.
                Text(
                    text = stringResource(StringResources.COMMON_SAVE),
                    modifier = Modifier.clickable(
                        enabled = !(editorType == ProfileEditorType.Nickname && value.isBlank()),
                    ) {
                        showConfirmSheet = true
                    },
                    color = if (editorType == ProfileEditorType.Nickname && value.isBlank()) TextTertiary else PrimaryGold,
                    fontSize = 18.sp,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(text = fieldLabel, color = TextSecondary, fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(10.dp))
                    // Nickname mode is a single line; bio mode is fixed at six lines, since
                    // minLines and maxLines are both 6.
                    OutlinedTextField(
                        value = value,
                        onValueChange = { incoming ->
                            if (incoming.length <= maxLength) {
                                value = incoming
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                text = if (editorType == ProfileEditorType.Nickname) {
                                    stringResource(StringResources.PROFILE_EDIT_NICKNAME_PLACEHOLDER)
                                } else {
                                    stringResource(StringResources.PROFILE_EDIT_BIO_PLACEHOLDER)
                                },
                                color = TextTertiary,
                            )
                        },
                        singleLine = editorType == ProfileEditorType.Nickname,
                        minLines = if (editorType == ProfileEditorType.Nickname) 1 else 6,
                        maxLines = if (editorType == ProfileEditorType.Nickname) 1 else 6,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = BackgroundInput,
                            unfocusedContainerColor = BackgroundInput,
                            focusedBorderColor = TransparentColor,
                            unfocusedBorderColor = TransparentColor,
                            cursorColor = PrimaryGold,
                        ),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (editorType == ProfileEditorType.Nickname) {
                                stringResource(StringResources.PROFILE_EDIT_NICKNAME_LIMIT_HINT)
                            } else {
                                stringResource(StringResources.PROFILE_EDIT_BIO_LIMIT_HINT)
                            },
                            color = TextTertiary,
                            fontSize = 13.sp,
                        )
                        // Fed the untrimmed length and the limit, e.g. 12 and 35 for a
                        // twelve-character nickname.
                        Text(
                            text = stringResource(
                                StringResources.COMMON_COUNT_FORMAT,
                                value.length,
                                maxLength,
                            ),
                            color = TextTertiary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }

    // The sheet exists only while this flag is true. Dismissing it by Cancel, swipe or outside tap
    // clears the flag. During a save the sheet stays open, so further confirm taps are absorbed by
    // the isSaving check.
    if (showConfirmSheet) {
        SaveConfirmSheet(
            onDismiss = { showConfirmSheet = false },
            onConfirm = { saveValue() },
        )
    }
}

/**
 * Stateless confirmation sheet: the system dismiss request and the Cancel button both call
 * onDismiss, Save calls onConfirm, and the caller owns all saving and visibility state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SaveConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-expanded
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With dragHandle set to null no handle is drawn, but dismissal still arrives through
    // onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = BackgroundWarm,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(StringResources.PROFILE_SAVE_CONFIRM_TITLE),
                color = TextDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = stringResource(StringResources.PROFILE_SAVE_CONFIRM_MESSAGE),
                color = TextDark,
                fontSize = 20.sp,
            )
            Spacer(modifier = Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Calls the same onDismiss as a swipe or outside tap, so every way out of the
                // sheet clears showConfirmSheet the same way.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .background(BackgroundButtonDisabled, RoundedCornerShape(26.dp))
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(StringResources.COMMON_CANCEL), color = TextSecondary, fontSize = 18.sp)
                }
                // Has no disabled state and invokes onConfirm on every tap; duplicate saves are
                // blocked only by the caller's isSaving guard.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .background(PrimaryGold, RoundedCornerShape(26.dp))
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(StringResources.COMMON_SAVE), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
