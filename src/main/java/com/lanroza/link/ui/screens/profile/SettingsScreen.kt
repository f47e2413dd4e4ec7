/*
 * Builds the settings screen in Jetpack Compose, along with the file helpers behind its cache
 * entry. SettingsScreen keeps two ids for language and two for region: a committed id that labels
 * the row and a temp id that the open bottom sheet highlights. It reloads the committed ids and
 * the cache size whenever ProfilePrefs.version emits, and hands the temp id to
 * saveLanguageSelection or saveRegionSelection only when Confirm is tapped. Cache size is
 * measured and cleared over the internal, code and external cache directories on the IO
 * dispatcher. clearAllAppData first asks ActivityManager to wipe user data, and only if that fails
 * deletes the app's data directories and databases itself.
 */
package com.lanroza.link.ui.screens.profile

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundOptionSelected
import com.lanroza.link.ui.theme.backgroundOptionUnselected
import com.lanroza.link.ui.theme.backgroundWarm
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.transparentColor
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.AppRegionManager
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/**
 * ModalBottomSheet and rememberModalBottomSheetState are experimental Material 3 APIs, so the
 * opt-in is required. The screen holds all its UI state locally and keeps the three bottom sheets
 * outside the main Box, so each one composes only while its flag is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These localized strings are read during composition and seed the version and cache rows
    // until the effect below fills in real values.
    val defaultUpdateText = stringResource(StringResources.SETTINGS_UPDATE_VALUE)
    val defaultCacheText = stringResource(StringResources.SETTINGS_CACHE_VALUE)

    val profileVersion by ProfilePrefs.version.collectAsState()

    // Keyed on the localized default, so a different default string discards the stored text and
    // restarts from the new default. The text is recomputed only when the profileVersion effect
    // runs again.
    var versionName by remember(defaultUpdateText) { mutableStateOf(defaultUpdateText) }
    var cacheSizeText by remember(defaultCacheText) { mutableStateOf(defaultCacheText) }
    // Set for the whole clear-and-remeasure coroutine. The cache row, the sheet's dismiss handler
    // and both sheet buttons read it, so a second clear cannot start while one is running.
    var isClearingCache by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // The sheet flags and the ids below are held as states so saveLanguageSelection and
    // saveRegionSelection can write them back after the server answers.
    val showLanguageSheetState = remember { mutableStateOf(false) }
    var showLanguageSheet by showLanguageSheetState
    val showRegionSheetState = remember { mutableStateOf(false) }
    var showRegionSheet by showRegionSheetState
    // These are read on every recomposition, but only their first value seeds the remembered ids
    // below. Later changes reach the state only through the profileVersion effect.
    val savedLanguageTag = AppLanguageManager.getCurrentLanguageTag(context)
    val savedRegionId = AppRegionManager.getCurrentRegionId(context)
    // Each selected id is the committed value shown in the row. Each temp id is the pending choice
    // inside the open sheet and is never persisted directly.
    val selectedLanguageState = remember { mutableStateOf(savedLanguageTag) }
    var selectedLanguageId by selectedLanguageState
    val tempSelectedLanguageState = remember { mutableStateOf(savedLanguageTag) }
    var tempSelectedLanguageId by tempSelectedLanguageState
    val selectedRegionState = remember { mutableStateOf(savedRegionId) }
    var selectedRegionId by selectedRegionState
    val tempSelectedRegionState = remember { mutableStateOf(savedRegionId) }
    var tempSelectedRegionId by tempSelectedRegionState
    // Resolved here because stringResource is composable and cannot be called from inside the
    // coroutine launched by the Confirm buttons.
    val saveFailedMessage = stringResource(StringResources.PROFILE_SAVE_FAILED_MESSAGE)

    HideBottomBarOnEnter(navController)

    // Runs on first composition and again whenever ProfilePrefs.version emits a new value.
    // getCacheSizeText suspends on the IO dispatcher, so walking the cache directories does not
    // block the main thread.
    LaunchedEffect(profileVersion) {
        versionName = "V1.0.0-beta"
        cacheSizeText = getCacheSizeText(context)
        selectedLanguageId = AppLanguageManager.getCurrentLanguageTag(context)
        selectedRegionId = AppRegionManager.getCurrentRegionId(context)
        // A sheet that is still open keeps the user's in-progress pick. Without this guard, a
        // version change while the sheet is shown would snap the highlight back to the saved
        // value.
        if (!showLanguageSheet) {
            tempSelectedLanguageId = selectedLanguageId
        }
        if (!showRegionSheet) {
            tempSelectedRegionId = selectedRegionId
        }
    }

    // Rebuilt on every composition so that labels follow the current language. The ids are
    // compared as exact strings with what AppLanguageManager returns.
    val languageOptions = listOf(
        LanguageOption("zh-Hans", stringResource(StringResources.SETTINGS_LANGUAGE_SIMPLIFIED)),
        LanguageOption(
            "zh-Hant-TW",
            stringResource(StringResources.SETTINGS_LANGUAGE_TRADITIONAL)
        ),
        LanguageOption("en", stringResource(StringResources.SETTINGS_LANGUAGE_ENGLISH))
    )
    // A saved tag that matches none of the three ids gives null here, so the row shows the generic
    // SETTINGS_LANGUAGE_VALUE text instead of a label.
    val selectedLanguage = languageOptions.firstOrNull { it.id == selectedLanguageId }
    val languageDisplayValue =
        selectedLanguage?.label ?: stringResource(StringResources.SETTINGS_LANGUAGE_VALUE)
    val regionOptions = listOf(
        RegionOption(
            AppRegionManager.REGION_MAINLAND,
            stringResource(StringResources.SETTINGS_REGION_MAINLAND)
        ),
        RegionOption(
            AppRegionManager.REGION_GLOBAL,
            stringResource(StringResources.SETTINGS_REGION_GLOBAL)
        )
    )
    // Same fallback as for language: an unknown region id shows SETTINGS_REGION_VALUE.
    val selectedRegion = regionOptions.firstOrNull { it.id == selectedRegionId }
    val regionDisplayValue =
        selectedRegion?.label ?: stringResource(StringResources.SETTINGS_REGION_VALUE)

    // Padding for the status and navigation bars keeps the header and cards clear of system bars
    // while the warm background still fills the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundWarm)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 0.dp)
        ) {
            // The Box centres the title through contentAlignment, while the back icon overrides
            // this with CenterStart, so the title stays centred whatever the icon's width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(StringResources.COMMON_BACK),
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(24.dp)
                        .clickable { navController.popBackStack() },
                    tint = textDark
                )
                Text(
                    text = stringResource(StringResources.SETTINGS_TITLE),
                    color = textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = backgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Column {
                    // Opening the sheet first copies the committed id into the temp id. This
                    // discards any pick left over from a sheet that was dismissed without Confirm.
                    SettingsItemRow(
                        iconRes = R.drawable.ic_settings_language,
                        title = stringResource(StringResources.SETTINGS_LANGUAGE),
                        value = languageDisplayValue,
                        showChevron = true,
                        onClick = {
                            tempSelectedLanguageId = selectedLanguageId
                            showLanguageSheet = true
                        }
                    )
                    SettingsItemRow(
                        iconRes = R.drawable.ic_settings_region,
                        title = stringResource(StringResources.SETTINGS_REGION),
                        value = regionDisplayValue,
                        showChevron = true,
                        onClick = {
                            tempSelectedRegionId = selectedRegionId
                            showRegionSheet = true
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = backgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                SettingsItemRow(
                    iconRes = R.drawable.ic_settings_update,
                    title = stringResource(StringResources.SETTINGS_SOFTWARE_UPDATE),
                    value = versionName,
                    showChevron = true,
                    onClick = {}
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = backgroundWhite),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                // The trailing lambda is the onClick argument. showChevron is false, so this row
                // has no arrow.
                SettingsItemRow(
                    iconRes = R.drawable.ic_settings_cache,
                    title = stringResource(StringResources.SETTINGS_CLEAR_CACHE),
                    value = cacheSizeText,
                    showChevron = false
                ) {
                    // Taps during an ongoing clear are ignored, so the confirm sheet cannot reopen
                    // mid-clear.
                    if (!isClearingCache) {
                        showClearConfirm = true
                    }
                }
            }
        }
    }

    // The sheet and its state exist only while showLanguageSheet is true. Each opening creates a
    // fresh state, and skipPartiallyExpanded makes it open fully expanded.
    if (showLanguageSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Dismissing only hides the sheet. Nothing is saved, and the temp id is reset the next
        // time the row is tapped.
        ModalBottomSheet(
            onDismissRequest = { showLanguageSheet = false },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = backgroundWhite
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 24.dp)
            ) {
                Text(
                    text = stringResource(StringResources.SETTINGS_LANGUAGE_SHEET_TITLE),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(20.dp))
                // Each option is highlighted by comparing against the temp id, so tapping an
                // option only moves the highlight until Confirm is pressed.
                languageOptions.forEach { option ->
                    val isLanguageSelected = option.id == tempSelectedLanguageId
                    val optionBorderColor =
                        if (isLanguageSelected) primaryGold else transparentColor
                    val optionBackgroundColor = if (isLanguageSelected) {
                        backgroundOptionSelected
                    } else {
                        backgroundOptionUnselected
                    }
                    // The order matters: clip comes before background and clickable, so both the
                    // fill and the ripple follow the 16dp rounded shape. Padding is added after
                    // clickable, so the whole padded area responds to taps.
                    var optionModifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(optionBackgroundColor)
                    // The gold border is added only to the selected option. Unselected options get
                    // no border modifier at all.
                    if (isLanguageSelected) {
                        optionModifier = optionModifier.border(
                            border = BorderStroke(1.dp, optionBorderColor),
                            shape = RoundedCornerShape(16.dp)
                        )
                    }
                    Row(
                        modifier = optionModifier
                            .clickable { tempSelectedLanguageId = option.id }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = option.label,
                            color = textDark,
                            fontSize = 16.sp
                        )
                        // Color.Unspecified draws the radio drawables in their own colours rather
                        // than tinting them.
                        Icon(
                            painter = painterResource(
                                id = if (isLanguageSelected) {
                                    R.drawable.ic_eq_mode_selected
                                } else {
                                    R.drawable.ic_eq_save_radio_unselected
                                }
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // Receives the pending and committed ids, the text to show on failure,
                            // and the sheet flag. Closing the sheet is left to this helper rather
                            // than done here.
                            saveLanguageSelection(
                                context = context,
                                tempSelectedLanguageId = tempSelectedLanguageState,
                                selectedLanguageId = selectedLanguageState,
                                showLanguageSheet = showLanguageSheetState,
                                saveFailedMessage = saveFailedMessage
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryGold,
                        contentColor = backgroundWhite
                    )
                ) {
                    Text(
                        text = stringResource(StringResources.COMMON_CONFIRM),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

    // Mirrors the language sheet with region ids and adds a notice text below the options.
    if (showRegionSheet) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showRegionSheet = false },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = backgroundWhite
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 24.dp)
            ) {
                Text(
                    text = stringResource(StringResources.SETTINGS_REGION_SHEET_TITLE),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(20.dp))
                regionOptions.forEach { option ->
                    val isOptionSelected = option.id == tempSelectedRegionId
                    val optionBorderColor =
                        if (isOptionSelected) primaryGold else transparentColor
                    val optionBackgroundColor = if (isOptionSelected) {
                        backgroundOptionSelected
                    } else {
                        backgroundOptionUnselected
                    }
                    var optionModifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(optionBackgroundColor)
                    if (isOptionSelected) {
                        optionModifier = optionModifier.border(
                            border = BorderStroke(1.dp, optionBorderColor),
                            shape = RoundedCornerShape(16.dp)
                        )
                    }
                    // As in the language sheet, a tap changes only the temp region id. Confirm
                    // passes it to saveRegionSelection.
                    Row(
                        modifier = optionModifier
                            .clickable { tempSelectedRegionId = option.id }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = option.label,
                            color = textDark,
                            fontSize = 16.sp
                        )
                        Icon(
                            painter = painterResource(
                                id = if (isOptionSelected) {
                                    R.drawable.ic_eq_mode_selected
                                } else {
                                    R.drawable.ic_eq_save_radio_unselected
                                }
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
                Text(
                    text = stringResource(StringResources.SETTINGS_REGION_NOTICE),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
                Spacer(modifier = Modifier.height(20.dp))
                Button(
                    onClick = {
                        scope.launch {
                            saveRegionSelection(
                                context = context,
                                tempSelectedRegionId = tempSelectedRegionState,
                                selectedRegionId = selectedRegionState,
                                showRegionSheet = showRegionSheetState,
                                saveFailedMessage = saveFailedMessage
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryGold,
                        contentColor = backgroundWhite
                    )
                ) {
                    Text(
                        text = stringResource(StringResources.COMMON_CONFIRM),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

    // Confirmation sheet for clearing the cache. It stays open until the clear finishes, and the
    // launched coroutine then closes it.
    if (showClearConfirm) {
        val clearConfirmState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { if (!isClearingCache) showClearConfirm = false },
            sheetState = clearConfirmState,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = backgroundWhite
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(32.dp))
                        .background(backgroundOptionUnselected),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_settings_cache),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.Unspecified
                    )
                }
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = stringResource(StringResources.SETTINGS_CLEAR_CACHE_CONFIRM_TITLE),
                    color = textDark,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = stringResource(StringResources.SETTINGS_CLEAR_CACHE_CONFIRM_MESSAGE),
                    modifier = Modifier.fillMaxWidth(),
                    color = textSecondary,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                )
                Spacer(modifier = Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Disabled during a clear, like the confirm button, so the sheet cannot be
                    // closed while the clear runs.
                    Button(
                        onClick = { showClearConfirm = false },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        enabled = !isClearingCache,
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = backgroundOptionUnselected,
                            contentColor = textSecondary
                        )
                    ) {
                        Text(
                            text = stringResource(StringResources.COMMON_CANCEL),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Button(
                        onClick = {
                            if (!isClearingCache) {
                                // The order is deliberate. The flag goes up before deletion
                                // starts, and the size is measured again only after clearCache
                                // returns, so the row shows what remains. The flag is then cleared
                                // and the sheet closed.
                                scope.launch {
                                    isClearingCache = true
                                    clearCache(context)
                                    cacheSizeText = getCacheSizeText(context)
                                    isClearingCache = false
                                    showClearConfirm = false
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                        enabled = !isClearingCache,
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primaryGold,
                            contentColor = backgroundWhite
                        )
                    ) {
                        Text(
                            text = stringResource(StringResources.COMMON_CONFIRM),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * One tappable settings row: an icon and title on the left, and on the right a value text with an
 * optional chevron. SpaceBetween pushes the two groups to opposite edges.
 */
@Composable
private fun SettingsItemRow(
    iconRes: Int,
    title: String,
    value: String,
    showChevron: Boolean,
    onClick: (() -> Unit)?
) {
    // A null onClick leaves out the clickable modifier, so the row gets no ripple or touch
    // handling at all.
    val clickableModifier = if (onClick == null) {
        Modifier.fillMaxWidth()
    } else {
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    }
    Row(
        modifier = clickableModifier
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = title,
                color = textDark,
                fontSize = 16.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = value,
                color = textSecondary,
                fontSize = 14.sp
            )
            if (showChevron) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = textSecondary
                )
            }
        }
    }
}

/**
 * Adds up file lengths recursively, descending into every subdirectory. A null or missing
 * directory counts as 0 bytes.
 */
private fun folderSize(dir: File?): Long {
    var size = 0L
    if (dir != null && dir.exists()) {
        // listFiles returns null when the directory cannot be read. At this point size is still 0,
        // so returning 0 is the same as skipping it.
        val files = dir.listFiles() ?: return 0L
        for (file in files) {
            size += if (file.isDirectory) folderSize(file) else file.length()
        }
    }
    return size
}

/**
 * Collects the app's internal cache, code cache and every mounted external cache directory. The
 * same list drives both measuring and clearing, so the size shown matches what clearing removes.
 */
private fun cacheDirectories(context: Context): List<File> {
    // externalCacheDir is the first entry of externalCacheDirs, so without distinctBy on
    // absolutePath that directory would be counted twice in the total.
    return buildList {
        add(context.cacheDir)
        add(context.codeCacheDir)
        // externalCacheDir is null when external storage is unavailable, and externalCacheDirs can
        // hold null entries for unmounted volumes. Both cases are skipped.
        context.externalCacheDir?.let { add(it) }
        context.externalCacheDirs.filterNotNull().forEach { add(it) }
    }.distinctBy { it.absolutePath }
}

/**
 * Sum of folderSize over the deduplicated cache directories. For example, 3 MB in cacheDir and 1
 * MB in external cache gives 4 MB.
 */
private fun totalCacheBytes(context: Context): Long {
    return cacheDirectories(context).sumOf { dir ->
        folderSize(dir)
    }
}

/**
 * Measures on the IO dispatcher and formats the total with formatBytes. Callers can therefore
 * invoke it from a composition-scoped coroutine without blocking the UI.
 */
suspend fun getCacheSizeText(context: Context): String = withContext(Dispatchers.IO) {
    formatBytes(totalCacheBytes(context))
}

/**
 * Empties each cache directory but keeps the directory itself, so the paths the system handed out
 * remain valid for later writes.
 */
private suspend fun clearCache(context: Context) = withContext(Dispatchers.IO) {
    cacheDirectories(context).forEach { dir ->
        clearDirectory(dir)
    }
}

/**
 * Starts from the cache directories and adds files, no-backup, external files, and the
 * shared_prefs and databases folders. Those last two are located under the parent of filesDir,
 * which is the app's data directory.
 */
private fun appDataDirectories(context: Context): List<File> {
    val dataDir = context.filesDir.parentFile
    return buildList {
        addAll(cacheDirectories(context))
        add(context.filesDir)
        add(context.noBackupFilesDir)
        addAll(context.getExternalFilesDirs(null).filterNotNull())
        // The parent can be null, and in that case shared_prefs and databases are not added to the
        // list.
        if (dataDir != null) {
            add(File(dataDir, "shared_prefs"))
            add(File(dataDir, "databases"))
        }
    }.distinctBy { it.absolutePath }
}

/**
 * Uses the application context so the operation does not hold the caller's Activity. Returns
 * SystemRequested, FallbackDone or Failed so the caller can tell which path was taken.
 */
internal suspend fun clearAllAppData(context: Context): ClearDataResult = withContext(Dispatchers.IO) {
    val appContext = context.applicationContext
    val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // Any exception from clearApplicationUserData, or a missing ActivityManager, counts as false.
    // The code then falls through to the manual deletion below.
    val systemClearRequested = runCatching {
        activityManager?.clearApplicationUserData() == true
    }.getOrDefault(false)

    // When the system accepts the request, the system carries out the wipe, so no manual deletion
    // is attempted.
    if (systemClearRequested) {
        return@withContext ClearDataResult.SystemRequested
    }

    // Any exception escaping this block makes the result Failed. Individual file deletions that
    // fail inside clearDirectory do not throw, so FallbackDone does not guarantee that every file
    // was removed.
    val fallbackSuccess = runCatching {
        appDataDirectories(appContext).forEach { dir ->
            clearDirectory(dir)
        }
        // Each database is deleted in its own runCatching, so one failing deletion neither stops
        // the rest nor turns the result into Failed.
        appContext.databaseList().forEach { databaseName ->
            runCatching { appContext.deleteDatabase(databaseName) }
        }
        true
    }.getOrDefault(false)

    if (fallbackSuccess) ClearDataResult.FallbackDone else ClearDataResult.Failed
}

/**
 * Deletes every child of the directory recursively but keeps the directory itself. The results of
 * deleteRecursively are ignored, and an unreadable directory (null listFiles) is left untouched.
 */
private fun clearDirectory(dir: File?) {
    if (dir != null && dir.exists()) {
        val files = dir.listFiles()
        files?.forEach { file ->
            file.deleteRecursively()
        }
    }
}

/**
 * Uses binary units with Locale.US, so the decimal separator is always a dot. Gigabytes and
 * megabytes keep one decimal place, kilobytes none, and anything under 1024 is shown in whole
 * bytes.
 */
private fun formatBytes(bytes: Long): String {
    val byteCount = bytes.toDouble()
    return when {
        // Checked from the largest unit down, so the first threshold reached chooses the unit. For
        // example, 1,572,864 bytes gives 1.5 and is shown as 1.5MB.
        byteCount >= 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1fGB", byteCount / (1024 * 1024 * 1024))
        byteCount >= 1024 * 1024 -> String.format(Locale.US, "%.1fMB", byteCount / (1024 * 1024))
        // %.0f rounds half up, so 1,536 bytes (1.5 KB) is shown as 2KB, while 1,023 bytes falls to
        // the else branch and is shown as 1023B.
        byteCount >= 1024 -> String.format(Locale.US, "%.0fKB", byteCount / 1024)
        else -> "${bytes}B"
    }
}
