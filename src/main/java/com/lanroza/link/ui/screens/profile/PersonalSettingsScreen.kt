/*
 * Shows and edits the user's personal profile settings as a Compose screen. PersonalSettingsScreen
 * holds one profile snapshot loaded from ProfilePrefs, re-reads it each time the screen resumes,
 * and draws the avatar plus four rows through PersonalFieldRow. The nickname and bio rows navigate
 * to separate edit screens. The salutation and identity rows set flags that show
 * SingleChoiceBottomSheet. The sheet keeps a local pending choice and hands it to saveSalutation
 * or saveIdentity inside a coroutine, passing setters those functions can use to replace the
 * snapshot and hide the sheet.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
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
import com.lanroza.link.ui.theme.PrimaryBrown
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight
import com.lanroza.link.ui.theme.TextSecondary
import com.lanroza.link.ui.theme.TextTertiary
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.launch

/**
 * The NavController passed in must have the ProfileEditNickname and ProfileEditBio routes in its
 * graph, because the nickname and bio rows navigate to them directly.
 */
@Composable
fun PersonalSettingsScreen(navController: NavController) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    // The snapshot is read once on first composition and is not re-read by recomposition. Later
    // updates come only from the resume observer below or from the setters handed to the save
    // helpers.
    var state by remember { mutableStateOf(ProfilePrefs.load(context)) }
    // These two flags decide whether each bottom sheet is in the composition at all. When a flag
    // goes false, the sheet and its unsaved pending choice are discarded.
    var showSalutationSheet by remember { mutableStateOf(false) }
    var showIdentitySheet by remember { mutableStateOf(false) }
    // Read during composition so the save callbacks can carry the text into their coroutines and
    // can also key their remember on it, which rebuilds them when it changes.
    val saveFailedMessage = stringResource(StringResources.PROFILE_SAVE_FAILED_MESSAGE)

    HideBottomBarOnEnter(navController)

    // Reload the stored profile whenever the screen resumes
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once. So
        // the snapshot is reloaded right after entry, and again on return from the nickname or bio
        // edit screens, which is how their edits appear here.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state = ProfilePrefs.load(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves, or when lifecycleOwner changes, stops a
        // screen that has gone from writing into discarded state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The background is applied before the system-bar paddings, so the warm fill extends behind
    // the status and navigation bars while the content stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundWarm)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.Center
            ) {
                // popBackStack returns a Boolean. The trailing Unit gives the lambda the () ->
                // Unit type that clickable expects, and remember keeps one instance across
                // recompositions for as long as navController is the same.
                val onBack = remember(navController) {
                    {
                        navController.popBackStack()
                        Unit
                    }
                }
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(StringResources.COMMON_BACK),
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(24.dp)
                        .clickable(onClick = onBack),
                    tint = TextDark
                )
                Text(
                    text = stringResource(StringResources.PROFILE_PERSONAL_SETTINGS_TITLE),
                    color = TextDark,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // The outer box centres the avatar horizontally. The inner box sizes itself to the 120
            // dp circle, so the 34 dp badge aligned BottomEnd sits on the circle's bottom-right
            // edge rather than at the screen edge.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(contentAlignment = Alignment.TopStart) {
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .background(BackgroundSoft, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // A blank avatar value counts as absent, so empty and whitespace-only
                        // strings both fall back to the person icon instead of requesting an
                        // image.
                        val avatarPath = state.avatar.takeIf { it.isNotBlank() }
                        if (avatarPath != null) {
                            // The stored path goes through LanroZaHttpClient.resolveAssetUrl
                            // before Coil loads it. The clip keeps the loaded bitmap inside the
                            // circular background, and crossfade blends it in once it arrives.
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(LanroZaHttpClient.resolveAssetUrl(avatarPath))
                                    .crossfade(true)
                                    .build(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(120.dp)
                                    .clip(CircleShape)
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.Person,
                                contentDescription = null,
                                modifier = Modifier.size(56.dp),
                                tint = PrimaryBrown
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(34.dp)
                            .background(PrimaryGold, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CameraAlt,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = TextLight
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(22.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = BackgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Column {
                    val nicknameValue = state.nickname
                    val nicknameLabel = stringResource(StringResources.PROFILE_FIELD_NICKNAME)
                    // Keyed on navController so the callback is rebuilt if a different controller
                    // is supplied, and otherwise stays the same instance for PersonalFieldRow.
                    val onNicknameClick = remember(navController) {
                        {
                            navController.navigate(Screen.ProfileEditNickname.route)
                        }
                    }
                    PersonalFieldRow(
                        title = nicknameLabel,
                        value = nicknameValue,
                        onClick = onNicknameClick
                    )

                    // A blank bio shows the "not set" placeholder in the tertiary colour.
                    val bioValue = state.bio
                    // The displayed text and the placeholder flag come from the same isBlank check
                    // on state.bio, so the tertiary colour appears exactly when the placeholder
                    // text does.
                    PersonalFieldRow(
                        title = stringResource(StringResources.PROFILE_FIELD_BIO),
                        value = bioValue.ifBlank { stringResource(StringResources.PROFILE_FIELD_BIO_PLACEHOLDER) },
                        onClick = { navController.navigate(Screen.ProfileEditBio.route) },
                        placeholder = bioValue.isBlank()
                    )

                    // Only the exact SALUTATION_MS key shows the Ms label. Any other stored value,
                    // including an empty one, is displayed as Mr.
                    val salutationValue = when (state.salutation) {
                        ProfilePrefs.SALUTATION_MS -> stringResource(StringResources.PROFILE_SALUTATION_MS)
                        else -> stringResource(StringResources.PROFILE_SALUTATION_MR)
                    }
                    val salutationTitle = stringResource(StringResources.PROFILE_FIELD_SALUTATION)
                    // The closure captures the delegated state, so remember without keys is
                    // enough.
                    val onSalutationClick = remember { { showSalutationSheet = true } }
                    PersonalFieldRow(
                        title = salutationTitle,
                        value = salutationValue,
                        onClick = onSalutationClick
                    )

                    // KOL and DEALER map to their own labels, and every other value falls back to
                    // the HiFi label. For example, an unrecognised or empty stored identity still
                    // reads as HiFi on this row.
                    val identityValue = when (state.identity) {
                        ProfilePrefs.IDENTITY_KOL -> stringResource(StringResources.PROFILE_IDENTITY_KOL)
                        ProfilePrefs.IDENTITY_DEALER -> stringResource(StringResources.PROFILE_IDENTITY_DEALER)
                        else -> stringResource(StringResources.PROFILE_IDENTITY_HIFI)
                    }
                    val identityTitle = stringResource(StringResources.PROFILE_FIELD_IDENTITY)
                    val onIdentityClick = remember { { showIdentitySheet = true } }
                    PersonalFieldRow(
                        title = identityTitle,
                        value = identityValue,
                        onClick = onIdentityClick
                    )
                }
            }
        }
    }

    // The sheet is composed only while its flag is true. Because SingleChoiceBottomSheet seeds its
    // pending choice from state.salutation, each opening starts from the stored value rather than
    // from the last unsaved pick.
    if (showSalutationSheet) {
        val salutationSheetTitle = stringResource(StringResources.PROFILE_SALUTATION_SHEET_TITLE)
        // The options are key-to-label pairs. The keys are what gets compared against
        // state.salutation and saved; the labels are only what the rows display.
        val salutationSheetOptions = listOf(
            ProfilePrefs.SALUTATION_MR to stringResource(StringResources.PROFILE_SALUTATION_MR),
            ProfilePrefs.SALUTATION_MS to stringResource(StringResources.PROFILE_SALUTATION_MS)
        )
        // If the stored value matches none of the option keys, no radio button starts selected in
        // the sheet.
        val salutationInitial = state.salutation
        val onDismissSalutation = remember { { showSalutationSheet = false } }
        // Keyed on the scope, the context and the failure text, so a changed message produces a
        // new callback. The trailing Unit drops the Job returned by launch, so the lambda fits
        // onSave's (String) -> Unit type.
        val onSaveSalutation = remember(coroutineScope, context, saveFailedMessage) {
            { newSalutation: String ->
                coroutineScope.launch {
                    // The sheet does not close itself on save: it stays open until saveSalutation
                    // uses the flag setter passed here. The new snapshot reaches the screen only
                    // through the state setter it receives.
                    saveSalutation(context, newSalutation, { state = it }, { showSalutationSheet = it }, saveFailedMessage)
                }
                Unit
            }
        }
        SingleChoiceBottomSheet(
            title = salutationSheetTitle,
            options = salutationSheetOptions,
            initialSelected = salutationInitial,
            onDismiss = onDismissSalutation,
            onSave = onSaveSalutation
        )
    }

    if (showIdentitySheet) {
        val identitySheetTitle = stringResource(StringResources.PROFILE_IDENTITY_SHEET_TITLE)
        // The order here is the order in which the sheet lists the rows, with HiFi first.
        val identitySheetOptions = listOf(
            ProfilePrefs.IDENTITY_HIFI to stringResource(StringResources.PROFILE_IDENTITY_HIFI),
            ProfilePrefs.IDENTITY_KOL to stringResource(StringResources.PROFILE_IDENTITY_KOL),
            ProfilePrefs.IDENTITY_DEALER to stringResource(StringResources.PROFILE_IDENTITY_DEALER)
        )
        val identityInitial = state.identity
        val onDismissIdentity = remember { { showIdentitySheet = false } }
        val onSaveIdentity = remember(coroutineScope, context, saveFailedMessage) {
            { newIdentity: String ->
                coroutineScope.launch {
                    // Same contract as the salutation save: saveIdentity gets the chosen key,
                    // setters for the snapshot and the sheet flag, and the failure text. It runs
                    // in the screen's composition scope, so the coroutine is cancelled if the
                    // screen leaves composition.
                    saveIdentity(context, newIdentity, { state = it }, { showIdentitySheet = it }, saveFailedMessage)
                }
                Unit
            }
        }
        SingleChoiceBottomSheet(
            title = identitySheetTitle,
            options = identitySheetOptions,
            initialSelected = identityInitial,
            onDismiss = onDismissIdentity,
            onSave = onSaveIdentity
        )
    }
}

/**
 * placeholder switches the value to the tertiary colour, as the bio row does while unset.
 */
@Composable
private fun PersonalFieldRow(
    title: String,
    value: String,
    onClick: () -> Unit,
    placeholder: Boolean = false
) {
    // The whole row is the click target. The title carries weight(1f), so the value and chevron
    // are measured first and the title gets whatever width remains; a long value squeezes the
    // title rather than the chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = TextDark,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = value,
            color = if (placeholder) TextTertiary else TextSecondary,
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.size(10.dp))
        Icon(
            painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextSecondary
        )
    }
}

/**
 * Opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SingleChoiceBottomSheet(
    title: String,
    options: List<Pair<String, String>>,
    initialSelected: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // skipPartiallyExpanded opens the sheet straight to full height, skipping the half-expanded
    // step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The pending choice is keyed on initialSelected, so it resets to the stored value whenever
    // the caller passes a different one. For example, a resume reload that changes the profile
    // while the sheet is open resets it.
    var selected by remember(initialSelected) { mutableStateOf(initialSelected) }
    // Swiping the sheet down or tapping the scrim calls onDismiss, the same path as the Cancel
    // button. Setting dragHandle to null removes the grab bar.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = BackgroundWarm,
        dragHandle = null
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 22.dp)
        ) {
            Text(
                text = title,
                color = TextDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Spacer(modifier = Modifier.height(18.dp))

            // Each option is split into the key that is compared and saved and the label that is
            // shown. If two options shared a key, both rows would show as selected together.
            options.forEach { (key, label) ->
                val isSelected = selected == key
                val backgroundColor = if (isSelected) BackgroundWhite else BackgroundButtonDisabled
                // The row and its radio button set the same pending key, so tapping either one
                // selects the option. Nothing is persisted until Save is pressed.
                val onRowClick = {
                    selected = key
                }
                val onRadioClick = {
                    selected = key
                }
                // The padding comes after clickable, so it lies inside the touch area and the
                // whole padded row responds. The background before them paints the rounded fill
                // that marks the selected row in white.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundColor, RoundedCornerShape(14.dp))
                        .clickable(onClick = onRowClick)
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = label,
                        color = TextDark,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The radio button has its own onClick as well as the row's clickable, so it
                    // handles taps on itself directly with the same result.
                    RadioButton(
                        selected = isSelected,
                        onClick = onRadioClick,
                        colors = RadioButtonDefaults.colors(
                            selectedColor = PrimaryGold,
                            unselectedColor = TextTertiary
                        )
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss. The pending choice disappears with the sheet once
                // the caller clears its flag.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .background(BackgroundButtonDisabled, RoundedCornerShape(26.dp))
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(StringResources.COMMON_CANCEL),
                        color = TextSecondary,
                        fontSize = 18.sp
                    )
                }
                // Passes the pending key as it is at tap time. For example, opening the salutation
                // sheet with Mr stored, tapping the Ms row and then Save calls onSave with
                // SALUTATION_MS.
                val onSaveClick = {
                    onSave(selected)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .background(PrimaryGold, RoundedCornerShape(26.dp))
                        .clickable(onClick = onSaveClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(StringResources.COMMON_SAVE),
                        color = TextLight,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
