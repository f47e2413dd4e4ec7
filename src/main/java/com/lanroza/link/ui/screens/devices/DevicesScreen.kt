/*
 * Helpers for the devices screen that convert between scene modes and eight-band PEQ presets, step
 * through and label the CS43131 filter types, and check whether media is playing. The presets are
 * built once from one shared frequency list. applySceneModePeqPreset sends a preset to the device,
 * and resolveSceneModeFromPeq compares a device-reported PEQ map against the same presets,
 * returning "custom" when none matches. sceneModeToEqIndex and eqIndexToSceneMode translate
 * between mode strings and the indices 0 to 4.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.lanroza.link.R
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaCatalogApi
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundButtonNeutral
import com.lanroza.link.ui.theme.BackgroundSoftAlt
import com.lanroza.link.ui.theme.BackgroundWarmAlt
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.DividerSubtle
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.SwitchUncheckedTrack
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight
import com.lanroza.link.ui.theme.TextMuted
import com.lanroza.link.ui.theme.TextNearBlack
import com.lanroza.link.ui.theme.TextSecondary
import com.lanroza.link.ui.theme.TransparentColor
import com.lanroza.link.ui.theme.backgroundButtonNeutral
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.transparentColor
import com.lanroza.link.ui.theme.volumeActiveTrack
import com.lanroza.link.ui.theme.volumeCurrentValueText
import com.lanroza.link.ui.theme.volumeInactiveTrack
import com.lanroza.link.ui.theme.volumeWarningText
import com.lanroza.link.ui.utils.CachedDeviceRuntimeSettings
import com.lanroza.link.ui.utils.LocalBottomBarVisibility
import com.lanroza.link.ui.utils.LocalDeviceConnectionState
import com.lanroza.link.ui.utils.ProfilePrefs
import com.lanroza.link.ui.utils.RestoreBottomBarOnReturn
import com.lanroza.link.ui.utils.SystemVolumeController
import com.lanroza.link.ui.utils.cacheDeviceRuntimeCs43131FilterType
import com.lanroza.link.ui.utils.cacheDeviceRuntimeCs43131WorkingMode
import com.lanroza.link.ui.utils.logicalDp
import com.lanroza.link.ui.utils.readCachedDeviceRuntimeSettings
import com.lanroza.link.ui.utils.rememberBackStackEntryResumed
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SPV_PRESET_DAC_GAIN_HIGH = 0
private const val SPV_PRESET_DAC_GAIN_MIDDLE = 1
private const val SPV_PRESET_DAC_GAIN_LOW = 2
private const val SPV_CS43131_MODE_CLASS_H = 0
private const val SPV_CS43131_MODE_CLASS_AB = 1
private const val SPV_CS43131_FILTER_MIN = 1
private const val SPV_CS43131_FILTER_MAX = 5
private const val SPV_CS43131_FILTER_FAST_LL = 1
private const val SPV_CS43131_FILTER_FAST_PC = 2
private const val SPV_CS43131_FILTER_SLOW_LL = 3
private const val SPV_CS43131_FILTER_SLOW_PC = 4
private const val SPV_CS43131_FILTER_NON_OS = 5
/**
 * Band centres in Hz shared by every preset, so each preset has exactly one band per entry here.
 */
private val scenePresetFrequencies = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000)
private val defaultScenePeqPreset = buildScenePreset(doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))
private val sceneModePeqPresetMap = mapOf(
    "standard" to defaultScenePeqPreset,
    "bass" to buildScenePreset(doubleArrayOf(2.0, 1.6, 1.2, 0.6, 0.2, 0.0, -0.2, -0.4)),
    "super_bass" to buildScenePreset(doubleArrayOf(3.5, 2.8, 2.0, 1.0, 0.4, 0.0, -0.4, -0.8)),
    "spatial" to buildScenePreset(doubleArrayOf(-0.4, 0.0, 0.4, 0.8, 1.2, 1.6, 2.0, 2.2))
)

/**
 * This is the inverse of sceneModeToEqIndex for 0 to 4. Any other index returns the caller's
 * fallback, whereas sceneModeToEqIndex maps any unknown mode to 0.
 */
private fun eqIndexToSceneMode(index: Int, fallback: String): String = when (index) {
    0 -> "standard"
    1 -> "bass"
    2 -> "super_bass"
    3 -> "spatial"
    4 -> "custom"
    else -> fallback
}

internal fun sceneModeToEqIndex(mode: String): Int = when (mode) {
    "bass" -> 1
    "super_bass" -> 2
    "spatial" -> 3
    "custom" -> 4
    else -> 0
}

private fun buildScenePreset(gains: DoubleArray): List<ScenePeqParam> {
    // A missing gain becomes 0.0, so a short gains array still yields eight bands, and extra gains
    // are ignored.
    return scenePresetFrequencies.mapIndexed { index, freq ->
        ScenePeqParam(freq, gains.getOrElse(index) { 0.0 })
    }
}

private fun nextCs43131FilterType(filterType: Int): Int {
    // The value is coerced into range first and then wraps, so 5 gives 1 and 3 gives 4.
    val current = coerceCs43131FilterType(filterType)
    return if (current >= SPV_CS43131_FILTER_MAX) {
        SPV_CS43131_FILTER_MIN
    } else {
        current + 1
    }
}

/**
 * Any coerced value not matched below, FAST_LL included, gets the FAST_LL label.
 */
@Composable
private fun cs43131FilterLabel(filterType: Int): String = when (coerceCs43131FilterType(filterType)) {
    SPV_CS43131_FILTER_FAST_PC -> stringResource(StringResources.DEVICE_DETAIL_FILTER_FAST_PC)
    SPV_CS43131_FILTER_SLOW_LL -> stringResource(StringResources.DEVICE_DETAIL_FILTER_SLOW_LL)
    SPV_CS43131_FILTER_SLOW_PC -> stringResource(StringResources.DEVICE_DETAIL_FILTER_SLOW_PC)
    SPV_CS43131_FILTER_NON_OS -> stringResource(StringResources.DEVICE_DETAIL_FILTER_NON_OS)
    else -> stringResource(StringResources.DEVICE_DETAIL_FILTER_FAST_LL)
}

internal fun resolveSceneModeFromPeq(peqValues: Map<String, Any>?): String? {
    // A missing or wrongly typed array makes the result null rather than "custom". A missing
    // offset counts as 0.0.
    val freqs = peqValues?.get("freqs") as? IntArray ?: return null
    val gains = peqValues["gains"] as? DoubleArray ?: return null
    val qs = peqValues["qs"] as? DoubleArray ?: return null
    val filterTypes = peqValues["filterTypes"] as? IntArray ?: return null
    val gainOffsetDb = peqValues["gainOffset"] as? Double ?: 0.0
    // Presets are always applied with a zero offset, so any larger offset can never match one.
    if (abs(gainOffsetDb) > 0.05) return "custom"

    // Each preset band must match within 1 Hz, 0.05 dB and 0.05 Q, with the same filter type.
    // Longer device arrays pass on their leading entries. mapOf keeps insertion order, so if
    // several presets match, "standard" wins first.
    return sceneModePeqPresetMap
        .filterValues { preset ->
            if (preset.size > freqs.size) return@filterValues false
            preset.indices.all { index ->
                abs(freqs[index] - preset[index].frequencyHz) <= 1 &&
                    abs(gains[index] - preset[index].gainDb) <= 0.05 &&
                    abs(qs[index] - preset[index].q) <= 0.05 &&
                    filterTypes[index] == preset[index].filterType
            }
        }
        .keys
        .firstOrNull() ?: "custom"
}

internal fun applySceneModePeqPreset(usbCommunication: UsbCommunication, mode: String?) {
    // A null or unknown mode falls back to the flat "standard" preset, sent as bands 0 to 7.
    val preset = sceneModePeqPresetMap[mode] ?: defaultScenePeqPreset
    usbCommunication.applySpvPeqProfile(
        IntArray(preset.size) { it },
        IntArray(preset.size) { preset[it].frequencyHz },
        DoubleArray(preset.size) { preset[it].gainDb },
        DoubleArray(preset.size) { preset[it].q },
        IntArray(preset.size) { preset[it].filterType },
        0.0
    )
    // 场景配置属于整体预设语义，不补发 SET_GAIN_OFFSET，增益偏移固定为 0。
}

private fun querySystemMediaPlaybackState(audioManager: AudioManager): Boolean {
    // A failure while reading playback configurations counts as false rather than propagating, so
    // the isMusicActive check still decides the result.
    val reportedByPlaybackConfigurations = runCatching {
        audioManager.activePlaybackConfigurations.any { config ->
            isMediaPlaybackUsage(config.audioAttributes.usage)
        }
    }.getOrDefault(false)
    if (reportedByPlaybackConfigurations) {
        return true
    }
    return audioManager.isMusicActive
}
/*
 * Builds the device screen: it gathers USB device state, system volume and media playback state
 * into Compose state holders and hands them to DevicesContent, or shows DeviceEmptyState when no
 * device is connected. A keyed effect resets everything to defaults on disconnect. While the
 * back-stack entry is resumed, the same effect reads the product name and runtime state from
 * UsbCommunication whenever the connection, profile version or resume state changes. Playback
 * state is kept current by both an AudioManager callback and a once-a-second poll, and scroll
 * direction drives the shared bottom-bar visibility.
 */
/**
 * The opt-in is needed for the Material pull-refresh APIs used below.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DevicesScreen(navController: NavController, backStackEntry: NavBackStackEntry) {
    val context = LocalContext.current
    // Collected so that a change in ProfilePrefs.version restarts the device state effect and
    // reloads the runtime state.
    val profileVersion by ProfilePrefs.version.collectAsState()
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    val usbCommunication = remember(context) { UsbCommunication.getInstance(context) }
    val systemVolumeController = remember(context) { SystemVolumeController(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val systemVolumePercent = systemVolumeController.percentFlow.collectAsState()
    // Binds the volume controller to the current lifecycle owner and unbinds it on dispose. A new
    // owner or controller disposes the old pair before the new one is bound.
    DisposableEffect(systemVolumeController, lifecycleOwner) {
        systemVolumeController.bind(lifecycleOwner)
        onDispose {
            systemVolumeController.unbind(lifecycleOwner)
        }
    }
    // Saveable holders survive configuration changes. Their initial values match the defaults
    // written back in the disconnect branch of the effect below, such as working mode 0 and filter
    // type 1.
    val isLedEnabled = rememberSaveable { mutableStateOf(true) }
    val micGainValue = rememberSaveable { mutableStateOf("low") }
    val headphoneGainValue = rememberSaveable { mutableStateOf("high") }
    val cs43131WorkingMode = rememberSaveable { mutableIntStateOf(0) }
    val cs43131FilterType = rememberSaveable { mutableIntStateOf(1) }
    val currentSceneMode = rememberSaveable { mutableStateOf("super_bass") }
    val isSceneSwitchDialogVisible = rememberSaveable { mutableStateOf(false) }
    val cs43131CurrentGainPreset = rememberSaveable { mutableIntStateOf(0) }
    val cs43131PendingGainPreset = rememberSaveable { mutableIntStateOf(-2) }
    val isCs43131GainBusy = rememberSaveable { mutableStateOf(false) }
    // Not saveable, because the effect recomputes it from the product name every time it runs
    // while connected and resumed.
    val isGs35Device = remember { mutableStateOf(false) }
    val deviceConnectionState = LocalDeviceConnectionState.current
    val isResumed by rememberBackStackEntryResumed(backStackEntry)
    val defaultDeviceName = stringResource(StringResources.DEVICE_DEFAULT_NAME)
    val defaultDeviceSubtitle = stringResource(StringResources.DEVICE_DEFAULT_SUBTITLE)
    val profileSaveFailedMessage = stringResource(StringResources.PROFILE_SAVE_FAILED_MESSAGE)
    val devicesSpvNotConnected = stringResource(StringResources.DEVICE_SPV_NOT_CONNECTED)
    val deviceActionFailed = stringResource(StringResources.DEVICE_ACTION_FAILED)
    val devicesSceneSwitchFailed = stringResource(StringResources.DEVICE_SCENE_SWITCH_FAILED)
    val deviceDetailClassAbOutput = stringResource(StringResources.DEVICE_DETAIL_CLASS_AB_OUTPUT)
    val deviceDetailClassHOutput = stringResource(StringResources.DEVICE_DETAIL_CLASS_H_OUTPUT)
    // Working mode 1 selects the Class AB label. Mode 0, or any other value, shows the Class H
    // label.
    val cs43131OutputTypeLabel =
        if (cs43131WorkingMode.intValue == 1) deviceDetailClassAbOutput else deviceDetailClassHOutput
    val cs43131FilterLabel = cs43131FilterLabel(cs43131FilterType.intValue)
    // A blank cache key is kept as no key.
    val currentDeviceCacheKey = remember {
        val cacheKey = usbCommunication.getCurrentDeviceCacheKey()
        mutableStateOf(if (cacheKey.isBlank()) null else cacheKey)
    }
    // Starts at the localized default name. The effect replaces it with the USB product name when
    // one is present.
    val deviceName = rememberSaveable { mutableStateOf(defaultDeviceName) }
    val deviceBannerImageUrl = rememberSaveable { mutableStateOf("") }
    val isRenameDialogVisible = rememberSaveable { mutableStateOf(false) }
    val renameDeviceInput = rememberSaveable { mutableStateOf("") }
    val isRefreshing = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Seeded once from the current system volume percent. Later changes to the system value do not
    // reset this holder here.
    val volumeSliderPercent = remember { mutableDoubleStateOf(systemVolumePercent.value.toDouble()) }
    // The initial playback state is read synchronously, so the first frame does not wait for the
    // callback or the poll.
    val isSystemMediaPlaying = remember {
        mutableStateOf(
            querySystemMediaPlaybackState(
                audioManager
            )
        )
    }
    val pendingSceneSwitchPreset = remember { mutableStateOf<String?>(null) }
    val isSceneSwitchNoticeVisible = remember { mutableStateOf(false) }
    // The advanced view (a GS35) shows these instead of the CS43131 cards; they are read from the
    // device each time the runtime state is loaded.
    val threeDModeState = rememberSaveable { mutableStateOf(false) }
    val threeDPresetState = rememberSaveable { mutableIntStateOf(0) }
    val threeDGainState = rememberSaveable { mutableIntStateOf(0) }
    val earMonitorState = rememberSaveable { mutableStateOf(false) }
    // Reruns whenever the connection flag, profile version or resume state changes. Each new run
    // cancels the one before it.
    LaunchedEffect(deviceConnectionState.value, profileVersion, isResumed) {
        // This check comes before the resume check, so a disconnect clears the state even while
        // another screen is on top.
        if (!deviceConnectionState.value) {
            currentDeviceCacheKey.value = null
            deviceName.value = defaultDeviceName
            deviceBannerImageUrl.value = ""
            currentSceneMode.value = "super_bass"
            isLedEnabled.value = true
            micGainValue.value = "low"
            headphoneGainValue.value = "high"
            cs43131WorkingMode.intValue = 0
            cs43131FilterType.intValue = 1
            isGs35Device.value = false
            return@LaunchedEffect
        }

        // While connected but not resumed, the current values are kept and no USB reads happen.
        if (!isResumed) {
            return@LaunchedEffect
        }

        // Example: a product name of " abc gs35 " is trimmed and matches "GS35" ignoring case, so
        // the flag becomes true. A null name gives false.
        isGs35Device.value =
            usbCommunication.getProductName()?.trim()?.contains("GS35", ignoreCase = true) == true

        // A null or blank product name leaves the current device name unchanged.
        usbCommunication.getProductName()?.trim()
            ?.takeIf(String::isNotBlank)
            ?.let { deviceName.value = it }

        // Runs after the name has been set. It receives the default name, the context and the same
        // holders that the disconnect branch resets.
        refreshDeviceRuntimeState(
            defaultDeviceName,
            usbCommunication,
            currentDeviceCacheKey,
            deviceBannerImageUrl,
            deviceName,
            isLedEnabled,
            headphoneGainValue,
            micGainValue,
            cs43131WorkingMode,
            cs43131FilterType,
            currentSceneMode,
            context
        )
        if (isGs35Device.value) {
            refreshAdvancedViewState(usbCommunication, threeDModeState, threeDPresetState, threeDGainState, earMonitorState)
        }
    }

    val bottomBarVisibility = LocalBottomBarVisibility.current
    val scrollState = rememberScrollState()

    RestoreBottomBarOnReturn(backStackEntry)

    // The constant key means the callback is registered once per audioManager and removed on
    // dispose. A null handler delivers callbacks on the main looper.
    DisposableEffect(audioManager, true) {
        val audioPlaybackCallback = object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
                isSystemMediaPlaying.value = querySystemMediaPlaybackState(audioManager)
            }
        }

        audioManager.registerAudioPlaybackCallback(audioPlaybackCallback, null)
        onDispose {
            audioManager.unregisterAudioPlaybackCallback(audioPlaybackCallback)
        }
    }

    // Poll the system media playback state once a second while the screen is resumed
    LaunchedEffect(audioManager, isResumed) {
        // The poll runs only while resumed. A key change cancels the loop at its delay.
        if (!isResumed) {
            return@LaunchedEffect
        }
        while (true) {
            val next = querySystemMediaPlaybackState(audioManager)
            // The state is written only when the polled value differs from the held one.
            if (next != isSystemMediaPlaying.value) {
                isSystemMediaPlaying.value = next
            }
            delay(1_000L)
        }
    }

    // Listen to scroll to update lastValue and set current bar visibility
    LaunchedEffect(scrollState, isResumed) {
        // Each restart of the effect takes the current offset as the baseline.
        var lastValue = scrollState.value
        // When the offset is above zero and no scroll is in progress, lastValue is not updated.
        // The next drag is then measured from the last offset seen during a scroll.
        snapshotFlow { scrollState.value to scrollState.isScrollInProgress }
            .collect { (value, inProgress) ->
                val direction = value - lastValue
                // While not resumed, the offset is still tracked but visibility is left alone, so
                // returning to the screen does not react to one large jump.
                if (!isResumed) {
                    lastValue = value
                    return@collect
                }
                // At the top of the list the bar is always shown, whatever the direction.
                if (value <= 0) {
                    bottomBarVisibility.value = true
                    lastValue = value
                } else if (inProgress) {
                    // Require small delta to avoid jitter
                    val delta = 2
                    // Deltas are measured per emission, because lastValue moves with every
                    // in-progress value. Example: from 100 to 105 gives direction 5, which is
                    // greater than 2, so the bar hides. From 105 to 104 gives -1, which leaves
                    // visibility as it was.
                    if (direction > delta) bottomBarVisibility.value = false
                    else if (direction < -delta) bottomBarVisibility.value = true
                    lastValue = value
                }
            }
    }

    // The indicator reads isRefreshing, and refreshDeviceConnection receives the same holder to
    // toggle, along with the scope and connection state.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing.value,
        onRefresh = {
            refreshDeviceConnection(coroutineScope, isRefreshing, deviceConnectionState, usbCommunication)
        }
    )

    // Root Box to contain content and refresh indicator
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundWarmAlt)
            .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart
    ) {
        // The empty state gets its own vertical scroll so that the pull gesture still reaches
        // pullRefresh through nested scrolling when there is no content.
        if (!deviceConnectionState.value) {
            DeviceEmptyState(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            )
        } else {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                // DevicesContent receives the holders themselves. Its writes for rename, gain,
                // scene and volume therefore land in the same states this screen resets and
                // reloads.
                DevicesScreenContent(
                    deviceSubtitle = defaultDeviceSubtitle,
                    nameState = deviceName,
                    editingState = isRenameDialogVisible,
                    nameDraft = renameDeviceInput,
                    cacheKeyState = currentDeviceCacheKey,
                    imageState = deviceBannerImageUrl,
                    playingState = isSystemMediaPlaying,
                    volumeState = systemVolumePercent,
                    volumeSliderPercent = volumeSliderPercent,
                    featureTitle = cs43131OutputTypeLabel,
                    featureSubtitle = cs43131FilterLabel,
                    classAbOutputLabel = deviceDetailClassAbOutput,
                    classHOutputLabel = deviceDetailClassHOutput,
                    workingModeState = cs43131WorkingMode,
                    filterTypeState = cs43131FilterType,
                    ledState = isLedEnabled,
                    micGainState = micGainValue,
                    headphoneGainState = headphoneGainValue,
                    sceneModeState = currentSceneMode,
                    pendingSceneModeState = pendingSceneSwitchPreset,
                    sceneConfirmState = isSceneSwitchNoticeVisible,
                    advancedViewState = isGs35Device,
                    threeDModeState = threeDModeState,
                    threeDPresetState = threeDPresetState,
                    threeDGainState = threeDGainState,
                    earMonitorState = earMonitorState,
                    navController = navController,
                    usbCommandFailedMessage = deviceActionFailed,
                    spvNotConnectedMessage = devicesSpvNotConnected,
                    communication = usbCommunication,
                    scope = coroutineScope,
                    context = context,
                    scrollState = scrollState,
                    volumeController = systemVolumeController,
                    saveFailedMessage = profileSaveFailedMessage
                )
            }
        }

        // Show PullRefreshIndicator
        PullRefreshIndicator(
            refreshing = isRefreshing.value,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = BackgroundWhite,
            contentColor = PrimaryGold
        )

        if (isSceneSwitchNoticeVisible.value) {
            // onConfirm takes the pending preset, clears it and hides the notice before applying
            // it, so the dialog closes in every case. A null preset only closes it.
            SceneSwitchNoticeDialog(
                onConfirm = {
                    val targetPreset = pendingSceneSwitchPreset.value
                    pendingSceneSwitchPreset.value = null
                    isSceneSwitchNoticeVisible.value = false
                    if (targetPreset != null) {
                        // The scene change goes through the shared currentSceneMode holder and
                        // cache key. The scene-switch, not-connected and profile-save failure
                        // messages are passed along for reporting.
                        applySceneMode(
                            coroutineScope,
                            currentSceneMode,
                            usbCommunication,
                            currentDeviceCacheKey,
                            context,
                            devicesSceneSwitchFailed,
                            devicesSpvNotConnected,
                            profileSaveFailedMessage,
                            targetPreset
                        )
                    }
                }
            )
        }
    }
}
/*
 * Reads a connected USB device's identity and SPV runtime settings into a snapshot, then writes
 * back any cached settings that differ from it. loadDeviceRuntimeSnapshot works on the IO
 * dispatcher, looks up the catalog product by model name, and reads each SPV setting on its own,
 * so one failed read leaves only that field null. reapplyCachedRuntimeSettingsIfNeeded finds the
 * cached settings by the snapshot's cache key, compares them with the snapshot, and writes only
 * the values that differ. The snapshot must be taken first, since the re-apply relies on its
 * values.
 */
private suspend fun loadDeviceRuntimeSnapshot(
    communication: UsbCommunication
): DeviceRuntimeSnapshot? = withContext(Dispatchers.IO) {
    // Any exception here makes the whole snapshot null.
    runCatching {
        val model = communication.productName?.takeIf { it.isNotBlank() }
        val product = model?.let {
            // A failed catalog lookup leaves product null, so the name falls back to the raw model
            // string.
            runCatching { LanroZaCatalogApi.findProductByModel(it) }.getOrNull()
        }
        // For a non-SPV device every SPV field is null, and the scene mode is resolved from a null
        // PEQ.
        val isSpv = communication.isSpvConnected
        DeviceRuntimeSnapshot(
            product?.name?.takeIf { it.isNotBlank() } ?: model,
            communication.getCurrentDeviceCacheKey().takeIf { it.isNotBlank() },
            product?.bannerImageUrl()?.takeIf { it.isNotBlank() },
            if (isSpv) runCatching { communication.isSpvLedEnabled }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvPresetDacGain() }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvAdcGain() }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvCs43131WorkingMode() }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvCs43131FilterType() }.getOrNull() else null,
            resolveSceneModeFromPeq(
                if (isSpv) runCatching { communication.getSpvPeq() }.getOrNull() else null
            )
        )
    }.getOrNull()
}

// Returns the cached settings when the connected device is an SPV and the
// re-apply ran without error; otherwise null.
private suspend fun reapplyCachedRuntimeSettingsIfNeeded(
    context: Context,
    communication: UsbCommunication,
    snapshot: DeviceRuntimeSnapshot
): CachedDeviceRuntimeSettings? {
    // With no cache key or no cached entry, it returns null without touching the device.
    val cacheKey = snapshot.cacheKey ?: return null
    val cached = readCachedDeviceRuntimeSettings(context, cacheKey) ?: return null
    val settingsChanged = withContext(Dispatchers.IO) {
        runCatching {
            if (!communication.isSpvConnected) {
                return@runCatching false
            }

            var changed = false

            cached.ledEnabled?.let { cachedLedEnabled ->
                val cachedLedFlag = if (cachedLedEnabled) 1 else 0
                // A write happens only when the snapshot read succeeded and differs. For example,
                // cached true with snapshot false calls spvLedSwitch(1), while a null snapshot
                // value skips the write.
                if (snapshot.ledEnabled != null && snapshot.ledEnabled != (cachedLedFlag != 0)) {
                    communication.spvLedSwitch(cachedLedFlag)
                    changed = true
                }
            }

            cached.presetDacGain?.let { cachedPresetDacGain ->
                if (snapshot.presetDacGain != null && snapshot.presetDacGain != cachedPresetDacGain) {
                    communication.setSpvPresetDacGain(cachedPresetDacGain)
                    changed = true
                }
            }

            cached.adcGain?.let { cachedAdcGain ->
                val snapshotAdcGain = snapshot.adcGain
                // Gains within 0.05 count as equal. A snapshot of 3.02 against a cached 3.0
                // differs by 0.02, so there is no write, while 3.1 differs by 0.1 and is
                // rewritten.
                if (snapshotAdcGain != null && abs(snapshotAdcGain - cachedAdcGain) > 0.05) {
                    communication.setSpvAdcGain(cachedAdcGain)
                    changed = true
                }
            }

            cached.cs43131WorkingMode?.let { cachedCs43131Mode ->
                if (snapshot.cs43131WorkingMode != null && snapshot.cs43131WorkingMode != cachedCs43131Mode) {
                    communication.setSpvCs43131WorkingMode(cachedCs43131Mode)
                    changed = true
                }
            }

            cached.cs43131FilterType?.let { cachedCs43131Filter ->
                if (snapshot.cs43131FilterType != null && snapshot.cs43131FilterType != cachedCs43131Filter) {
                    communication.switchSpvCs43131Filter(cachedCs43131Filter)
                    changed = true
                }
            }

            // Saves to flash at most once, after all writes.
            if (changed) {
                communication.saveSpvDacAdcToFlash()
            }
            // Returns true even when nothing changed, so the caller gets the cached settings for
            // any SPV device that raised no exception.
            true
        }.getOrDefault(false)
    }
    return cached.takeIf { settingsChanged }
}
/*
 * Loads a device's runtime state over USB into Compose state holders, applies scene-mode switches,
 * tracks system media playback and starts pull-to-refresh. A refresh writes the device snapshot
 * first, then lets stored per-device preferences override the name and EQ, and finally reapplies
 * cached settings to the device and the UI. Scene switches update the UI before the hardware check
 * runs and roll back if the device reports an error.
 */
private suspend fun refreshDeviceRuntimeState(
    defaultDeviceName: String,
    communication: UsbCommunication,
    cacheKeyState: MutableState<String?>,
    bannerUrlState: MutableState<String>,
    productNameState: MutableState<String>,
    ledEnabledState: MutableState<Boolean>,
    dacGainState: MutableState<String>,
    adcGainState: MutableState<String>,
    cs43131WorkingModeState: MutableIntState,
    cs43131FilterTypeState: MutableIntState,
    sceneModeState: MutableState<String>,
    context: Context
) {
    // With no snapshot, every state keeps its previous value.
    val snapshot = loadDeviceRuntimeSnapshot(communication) ?: return

    cacheKeyState.setCacheKey(snapshot.cacheKey)
    bannerUrlState.setBannerUrl(snapshot.bannerImageUrl ?: "")
    // Falls back to the caller's device name when the snapshot has no product name.
    productNameState.setProductName(snapshot.productName ?: defaultDeviceName)
    snapshot.ledEnabled?.let { ledEnabledState.setLedEnabled(it) }
    snapshot.presetDacGain?.let { dacGainState.setDacGain(presetDacGainToUiValue(it)) }
    // Gain is split at 0.5: 0.5 gives "high" and 0.49 gives "low".
    snapshot.adcGain?.let { gain -> adcGainState.setAdcGain(if (gain >= 0.5) "high" else "low") }
    snapshot.cs43131WorkingMode?.let { workingMode ->
        cs43131WorkingModeState.setCs43131WorkingMode(if (workingMode == 1) 1 else 0)
    }
    snapshot.cs43131FilterType?.let { filterType ->
        cs43131FilterTypeState.setCs43131FilterType(coerceCs43131FilterType(filterType))
    }
    snapshot.sceneMode?.let { sceneModeState.setSceneMode(it) }

    val cacheKey = snapshot.cacheKey
    if (!cacheKey.isNullOrBlank()) {
        // A failing preference lookup is swallowed, so the device-reported values stay.
        runCatching { LanroZaUserApi.getDevicePreference(context, cacheKey) }
            .getOrNull()
            ?.let { pref ->
                pref.customName?.takeIf { it.isNotBlank() }?.let { productNameState.setProductName(it) }
                // The stored EQ selection only applies when the device itself reported no scene mode.
                if (snapshot.sceneMode == null) {
                    // The current scene mode is passed along with the stored index when converting
                    // it to a mode.
                    pref.selectedEq?.let { sceneModeState.setSceneMode(eqIndexToSceneMode(it, sceneModeState.getSceneMode())) }
                }
            }
    }

    // A null result ends the refresh, so the UI keeps the snapshot values set above.
    val cachedSettings =
        reapplyCachedRuntimeSettingsIfNeeded(
            context = context,
            communication = communication,
            snapshot = snapshot
        ) ?: return
    applyCachedRuntimeSettingsToUi(
        ledOnState = ledEnabledState,
        dacGainText = dacGainState,
        adcGainText = adcGainState,
        cs43131WorkingMode = cs43131WorkingModeState,
        cs43131FilterType = cs43131FilterTypeState,
        cached = cachedSettings
    )
}

private fun applySceneMode(
    scope: CoroutineScope,
    sceneModeState: MutableState<String>,
    communication: UsbCommunication,
    cacheKeyState: MutableState<String?>,
    context: Context,
    sceneSwitchFailedMessage: String,
    spvNotConnectedMessage: String,
    saveFailedMessage: String,
    mode: String
) {
    // Captured before the UI changes so a hardware error can restore it.
    val previousMode = sceneModeState.getSceneMode()
    sceneModeState.setSceneMode(mode)
    // "custom" only changes the UI; it skips the hardware check and the save.
    if (mode == "custom") return

    val eqIndex = sceneModeToEqIndex(mode)
    // Resolved before launching, so the coroutine uses the key current at the time of the switch.
    val cacheKey = resolveCurrentDeviceCacheKey(communication, cacheKeyState)
    scope.launch {
        val hardwareErr =
            withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher, then returns to the scope's dispatcher for the state
                // change and Toast.
                sceneModeHardwareError(communication, spvNotConnectedMessage, mode)
            }
        if (hardwareErr != null) {
            // Roll the UI back when the device rejected the switch.
            sceneModeState.setSceneMode(previousMode)
            Toast.makeText(context, hardwareErr.message ?: sceneSwitchFailedMessage, Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Without a key the switch stays applied but is not saved.
        if (cacheKey.isNullOrBlank()) return@launch
        // A failed save only shows a message and does not roll the mode back.
        runCatching { LanroZaUserApi.updateDevicePreference(context, cacheKey, selectedEq = eqIndex) }
            .onFailure {
                Toast.makeText(context, it.message ?: saveFailedMessage, Toast.LENGTH_SHORT).show()
            }
    }
}

private fun DisposableEffectScope.mediaPlaybackEffect(
    audioManager: AudioManager,
    enabled: Boolean,
    isMediaPlayingState: MutableState<Boolean>
): DisposableEffectResult {
    // Seeds the state right away, even when tracking is disabled.
    isMediaPlayingState.setMediaPlaybackActive(querySystemMediaPlaybackState(audioManager))
    if (!enabled) return onDispose { }

    val callback =
        object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
                // Re-queries the overall playback state instead of reading the configs passed in.
                isMediaPlayingState.setMediaPlaybackActive(querySystemMediaPlaybackState(audioManager))
            }
        }
    audioManager.registerAudioPlaybackCallback(
        callback,
        Handler(Looper.getMainLooper())
    )
    // Unregisters the same callback instance when the effect leaves composition.
    return onDispose { audioManager.unregisterAudioPlaybackCallback(callback) }
}

private fun refreshDeviceConnection(
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    connectionState: MutableState<Boolean>,
    communication: UsbCommunication
) {
    // Pulls made while a refresh is running are ignored, so refreshes never overlap.
    if (!refreshingState.isRefreshing()) {
        scope.launch { refreshConnectionState(connectionState, communication, refreshingState) }
    }
}

// Reads the 3D mode, 3D preset, 3D gain and ear monitor from the device into the advanced view's
// states; a read that fails leaves its state as it was.
private suspend fun refreshAdvancedViewState(
    communication: UsbCommunication,
    threeDModeState: MutableState<Boolean>,
    threeDPresetState: MutableIntState,
    threeDGainState: MutableIntState,
    earMonitorState: MutableState<Boolean>,
) = withContext(Dispatchers.IO) {
    runCatching { communication.is3dModeEnabled() }.onSuccess { threeDModeState.value = it }
    runCatching { communication.get3dModePreset() }.onSuccess { threeDPresetState.intValue = it }
    runCatching { communication.get3dGain() }.onSuccess { threeDGainState.intValue = it }
    runCatching { communication.isEarMonitorEnabled() }.onSuccess { earMonitorState.value = it }
}

// Runs after a basic setting was written and saved to flash: reads the settings back off the main
// thread and caches them under the device key, so that a reconnect re-applies them.
private fun refreshDeviceInfo(
    context: Context,
    communication: UsbCommunication,
    cacheKeyState: MutableState<String?>,
) {
    thread(name = "DeviceInfoRefresh") {
        runCatching {
            onLedEnabledChanged(context, communication.isSpvLedEnabled, communication, cacheKeyState)
            onPresetDacGainChanged(context, communication.spvPresetDacGain, communication, cacheKeyState)
            onAdcGainChanged(context, communication.spvAdcGain, communication, cacheKeyState)
            val cacheKey = resolveCurrentDeviceCacheKey(communication, cacheKeyState)
            cacheDeviceRuntimeCs43131WorkingMode(context, cacheKey, communication.spvCs43131WorkingMode)
            cacheDeviceRuntimeCs43131FilterType(context, cacheKey, communication.spvCs43131FilterType)
        }
    }
}

private fun MutableState<String?>.setCacheKey(key: String?) { value = key }
private fun MutableState<String>.setBannerUrl(url: String) { value = url }
private fun MutableState<String>.setProductName(name: String) { value = name }
private fun MutableState<Boolean>.setLedEnabled(enabled: Boolean) { value = enabled }
private fun MutableState<String>.setDacGain(gain: String) { value = gain }
private fun MutableState<String>.setAdcGain(gain: String) { value = gain }
private fun MutableIntState.setCs43131WorkingMode(mode: Int) { intValue = mode }
private fun MutableIntState.setCs43131FilterType(filterType: Int) { intValue = filterType }
private fun MutableState<String>.setSceneMode(mode: String) { value = mode }
private fun MutableState<String>.getSceneMode(): String = value
private fun MutableState<Boolean>.isRefreshing(): Boolean = value
private fun MutableState<Boolean>.setMediaPlaybackActive(active: Boolean) { value = active }
/*
 * Renders the device page as a scrollable column laid over a fixed top background image: device
 * name header, device image, playback status, a volume card, and a stack of setting cards that
 * depends on advancedViewState. All state is hoisted in from the caller, and every card callback
 * sends its change to the device through scope.runUsbCommand with the shared context, failure
 * message, communication and spvNotConnectedMessage. Most toggles write the new value into state
 * before the command runs and keep the previous value so a rollback lambda can put it back.
 * Basic-view commands are followed by saveSpvDacAdcToFlash and a device info refresh, while the 3D
 * and ear monitor commands are sent alone.
 */
// 设备页面内容：顶部背景、设备信息、音量控制以及功能设置卡片
@Composable
fun BoxWithConstraintsScope.DevicesScreenContent(
    deviceSubtitle: String,
    nameState: MutableState<String>,
    editingState: MutableState<Boolean>,
    nameDraft: MutableState<String>,
    cacheKeyState: MutableState<String?>,
    imageState: MutableState<String>,
    playingState: MutableState<Boolean>,
    volumeState: State<Int>,
    volumeSliderPercent: MutableDoubleState,
    featureTitle: String,
    featureSubtitle: String,
    classAbOutputLabel: String,
    classHOutputLabel: String,
    workingModeState: MutableIntState,
    filterTypeState: MutableIntState,
    ledState: MutableState<Boolean>,
    micGainState: MutableState<String>,
    headphoneGainState: MutableState<String>,
    sceneModeState: MutableState<String>,
    pendingSceneModeState: MutableState<String?>,
    sceneConfirmState: MutableState<Boolean>,
    advancedViewState: MutableState<Boolean>,
    threeDModeState: MutableState<Boolean>,
    threeDPresetState: MutableIntState,
    threeDGainState: MutableIntState,
    earMonitorState: MutableState<Boolean>,
    navController: NavController,
    usbCommandFailedMessage: String,
    spvNotConnectedMessage: String,
    communication: UsbCommunication,
    scope: CoroutineScope,
    context: Context,
    scrollState: ScrollState,
    volumeController: SystemVolumeController,
    saveFailedMessage: String
) {
    // Sizes go through logicalDp, unlike the fixed dp spacers further down; the same
    // contentPadding and horizontalPadding value of 15 keeps the volume card and setting cards on
    // one left edge.
    val horizontalPadding = logicalDp(15)
    val topInfoCardWidth = logicalDp(345)
    val topInfoCardMinHeight = logicalDp(130)
    val topBackgroundHeight = logicalDp(370)
    val contentPadding = logicalDp(15)
    val cardSpacing = logicalDp(12)
    val settingCardPadding = logicalDp(15)
    val deviceImageSize = logicalDp(255)
    // Children of the Box are stacked in order, so the background image is drawn first and the
    // content column is painted over it rather than below it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        // 顶部背景图像
        Image(
            painter = painterResource(id = R.drawable.bg_devices_top),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(topBackgroundHeight),
            contentScale = ContentScale.FillWidth
        )

        // 内容区域
        Column(
            //fillMaxSize 在父容器范围内填充整个可用空间  宽度和高度都填满父容器
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding() // 添加状态栏内边距
                .verticalScroll(scrollState), // 添加垂直滚动

            //justifyContent 主轴排列方式
            verticalArrangement = Arrangement.Top,
            //alignItems 交叉轴 对齐方式
            horizontalAlignment = Alignment.Start
        ) {
            // Both values are read during composition, so typing into the draft or committing a
            // name recomposes the header with the new text.
            val deviceName = nameState.value
            val editedDeviceName = nameDraft.value

            //编辑设备名称
            DeviceHeader(
                deviceName = deviceName,
                deviceSubtitle = deviceSubtitle,
                isEditingName = editingState.value,
                editingName = editedDeviceName,
                onEditingNameChange = { nameDraft.value = it },
                onEditClick = {
                    if (editingState.value) {      //提交编辑的名称
                        // Tapping the edit action while already editing commits the draft, so the
                        // same button both starts and finishes editing; onCommit below goes
                        // through the identical call with the same arguments.
                        scope.commitEditedDeviceName(
                            editingState, nameDraft, communication, cacheKeyState, nameState, context, saveFailedMessage
                        )
                    } else {
                        // The draft is seeded from the current name before editing is switched on,
                        // so the field opens with the existing name and not with text left over
                        // from an earlier edit.
                        nameDraft.value = nameState.value
                        editingState.value = true
                    }
                },
                onEditDone = {
                    scope.commitEditedDeviceName(
                        editingState, nameDraft, communication, cacheKeyState, nameState, context, saveFailedMessage
                    )
                }
            )

            // The header, image and status spacing uses plain dp, so these gaps do not follow the
            // logicalDp scaling used for the card sizes.
            Spacer(modifier = Modifier.height(8.dp))

            //设备图像
            DeviceImageSection(imageState.value, deviceImageSize)

            Spacer(modifier = Modifier.height(8.dp))

            //播放状态
            PlayingStatus(playingState.value)

            //播放状态 距离 音量调节区域的间距
            Spacer(modifier = Modifier.height(20.dp))

            // 音量控制区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // The card width is fixed at topInfoCardWidth rather than filling the row, and its
                // height may grow beyond topInfoCardMinHeight.
                VolumeControlCard(
                    modifier = Modifier
                        //宽度高度
                        .width(topInfoCardWidth)
                        .heightIn(min = topInfoCardMinHeight),
                    volume = volumeState.value,
                    onVolumeChange = { newVolume ->
                        onDacVolumeDragged(volumeController, volumeSliderPercent, newVolume)
                    },
                    onDragStateChange = { dragging ->
                        // 拖动结束后才把音量发送给设备
                        if (!dragging) {
                            // Every slider move goes through applyVolumeChange, but the device is
                            // only sent a command once onSeekEnd reports dragging as false; a
                            // callback with dragging true does nothing here.
                            volumeController.onUserDragEnd()
                            scope.runUsbCommand(context, usbCommandFailedMessage, communication, spvNotConnectedMessage, {
                                // volumeDragEnd runs inside runUsbCommand, so a failure in sending
                                // the final drag value goes through the same error path as the
                                // other USB commands.
                                onDacVolumeReleased(communication, volumeSliderPercent)
                            })
                        }
                    }
                )
            }

            // 功能设置区域
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = contentPadding, vertical = cardSpacing),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The basic view shows the gain, filter, LED and gain-level cards; the advanced
                // view swaps them for the 3D and ear monitor cards, while the scene card between
                // them is shown in both.
                if (!advancedViewState.value) {
                    // Example: with workingModeState at 1 the next mode is 0 and the toast shows
                    // classHOutputLabel; any other current value, including 0, moves to 1 and shows
                    // classAbOutputLabel.
                    FeatureToggleCards(
                        classOutputTitle = featureTitle,
                        onClassOutputClick = {
                            val nextMode = if (workingModeState.intValue == 1) 0 else 1
                            scope.runUsbCommand(context, usbCommandFailedMessage, communication, spvNotConnectedMessage, {
                                // Each basic setting is written and then saveSpvDacAdcToFlash is
                                // called in the same command block, so the save follows the write
                                // in one runUsbCommand call.
                                communication.setSpvCs43131WorkingMode(nextMode)
                                communication.saveSpvDacAdcToFlash()
                            }, onSuccess = {
                                // Unlike the LED and gain cards, the working mode is only written
                                // into state inside this second lambda, so it needs no previous
                                // value or rollback lambda.
                                workingModeState.intValue = nextMode
                                Toast.makeText(
                                    context,
                                    if (nextMode == 1) classAbOutputLabel else classHOutputLabel,
                                    Toast.LENGTH_SHORT
                                ).show()
                                // After the change the device info is reloaded with cacheKeyState,
                                // so other fields on the page can pick up what the device now
                                // reports.
                                refreshDeviceInfo(context, communication, cacheKeyState)
                            })
                        },
                        lowLatencyTitle = featureSubtitle,
                        onLowLatencyClick = {
                            val nextFilter = nextCs43131FilterType(filterTypeState.intValue)
                            scope.runUsbCommand(context, usbCommandFailedMessage, communication, spvNotConnectedMessage, {
                                // nextCs43131FilterType picks the filter after the current one;
                                // the state only takes that value in the following lambda, the
                                // same way as the working mode.
                                communication.switchSpvCs43131Filter(nextFilter)
                                communication.saveSpvDacAdcToFlash()
                            }, onSuccess = {
                                filterTypeState.intValue = nextFilter
                                refreshDeviceInfo(context, communication, cacheKeyState)
                            })
                        },
                        cardCornerRadius = settingCardPadding,
                        moduleSpacing = cardSpacing
                    )

                    // Each card in the basic view is preceded by a cardSpacing spacer, giving
                    // equal gaps between all setting cards.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // LED灯开关卡片
                    LedIndicatorCard(
                        isEnabled = ledState.value,
                        onToggle = { enabled ->
                            val previous = ledState.value
                            ledState.value = enabled
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                spvNotConnectedMessage,
                                {
                                    // The Boolean is sent as 1 for on and 0 for off; ledState was
                                    // already switched above, so the card shows the new value
                                    // while the command is in flight.
                                    communication.spvLedSwitch(if (enabled) 1 else 0)
                                    communication.saveSpvDacAdcToFlash()
                                },
                                {
                                    // The middle lambda only refreshes device info; the last
                                    // lambda is the one that restores the earlier LED value.
                                    refreshDeviceInfo(context, communication, cacheKeyState)
                                },
                                {
                                    // previous was captured before ledState was overwritten, which
                                    // is what lets this lambda restore the card to its state
                                    // before the tap.
                                    ledState.value = previous
                                }
                            )
                        },
                        cardCornerRadius = settingCardPadding
                    )

                    // The mic and headphone cards share GainSettingCard; highGain = true on the
                    // headphone card is the only setting that differs apart from title, icon and
                    // state.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 麦克风增益设置
                    GainSettingCard(
                        title = stringResource(StringResources.DEVICE_DETAIL_MIC_GAIN),
                        iconRes = R.drawable.ic_feature_mic,
                        selectedGain = micGainState.value,
                        onGainChange = { value ->
                            val previous = micGainState.value
                            val gainValue = if (value == "high") 1.0 else 0.0
                            micGainState.value = value
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                spvNotConnectedMessage,
                                {
                                    // Example: "high" is sent as 1.0 and every other string,
                                    // including an unknown one, as 0.0.
                                    communication.setSpvAdcGain(gainValue)
                                    communication.saveSpvDacAdcToFlash()
                                },
                                {
                                    // Same pattern as the LED card: the UI value is set first,
                                    // refreshed afterwards, and restored from previous by the last
                                    // lambda.
                                    refreshDeviceInfo(context, communication, cacheKeyState)
                                },
                                {
                                    // Restores the string, not the sent number, so the card goes
                                    // back to showing the label it had before.
                                    micGainState.value = previous
                                }
                            )
                        },
                        cardCornerRadius = settingCardPadding
                    )

                    // Spacer between the mic and headphone gain cards, matching the cardSpacing
                    // gap used between the other basic cards.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 耳机增益设置
                    GainSettingCard(
                        title = stringResource(StringResources.DEVICE_DETAIL_HEADPHONE_GAIN),
                        iconRes = R.drawable.ic_feature_headphone_gain,
                        selectedGain = headphoneGainState.value,
                        includeMiddleGain = true,
                        onGainChange = { value ->
                            val previous = headphoneGainState.value
                            val gainValue = when (value) {
                                "high" -> SPV_PRESET_DAC_GAIN_HIGH
                                "middle" -> SPV_PRESET_DAC_GAIN_MIDDLE
                                else -> SPV_PRESET_DAC_GAIN_LOW
                            }
                            headphoneGainState.value = value
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                spvNotConnectedMessage,
                                {
                                    // Example of the mapping above: "high" is sent as 0, "middle"
                                    // as 1, and any other value as 2, so the highest setting has
                                    // the lowest number.
                                    communication.setSpvPresetDacGain(gainValue)
                                    communication.saveSpvDacAdcToFlash()
                                },
                                {
                                    // Refresh after the headphone gain write and flash save, as
                                    // with the other basic cards.
                                    refreshDeviceInfo(context, communication, cacheKeyState)
                                },
                                {
                                    // Puts back the headphone gain label captured before the tap.
                                    headphoneGainState.value = previous
                                }
                            )
                        },
                        cardCornerRadius = settingCardPadding
                    )
                    // This trailing spacer separates the last basic card from the scene card; in
                    // the advanced view no spacer precedes the scene card, so only the column's
                    // vertical padding sits above it.
                    Spacer(modifier = Modifier.height(cardSpacing))
                }

                // The scene card sends no USB command itself; it only records which scene was
                // asked for.
                ScenePresetCard(
                    selectedMode = sceneModeState.value,
                    onModeChange = { scene ->
                        // 切换场景前先记下目标场景并弹出确认
                        if (scene != sceneModeState.value) {
                            // Tapping the scene that is already selected changes nothing, so no
                            // confirmation is raised for it.
                            pendingSceneModeState.value = scene
                            // The pending scene is stored before the confirm flag is set, so
                            // whatever shows the confirmation already has the target scene to
                            // read.
                            sceneConfirmState.value = true
                        }
                    },
                    cardCornerRadius = settingCardPadding
                )

                // The advanced cards all use the three-lambda runUsbCommand form with null in the
                // middle, so they do no device info refresh and no flash save after their
                // commands.
                if (advancedViewState.value) {
                    // Separates the scene card from the 3D mode toggle; LedIndicatorCard is reused
                    // here with its own label and icon.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 3D 模式开关
                    LedIndicatorCard(
                        isEnabled = threeDModeState.value,
                        onToggle = { enabled ->
                            val previous = threeDModeState.value
                            threeDModeState.value = enabled
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                spvNotConnectedMessage,
                                { communication.set3dModeEnabled(enabled) },
                                null,
                                { threeDModeState.value = previous }
                            )
                        },
                        cardCornerRadius = settingCardPadding,
                        titleOverride = stringResource(StringResources.DEVICE_DETAIL_3D_MODE),
                        iconRes = R.drawable.ic_feature_low_latency
                    )

                    // Because threeDModeState is set before the command is sent, the preset and
                    // gain cards appear as soon as the toggle is switched on and go away again if
                    // the rollback restores false.
                    if (threeDModeState.value) {
                        // The 3D preset is sent as-is and the card takes it at once; previous
                        // restores the old preset through the rollback lambda.
                        Spacer(modifier = Modifier.height(cardSpacing))
                        // 3D 模式预设
                        ThreeDModePresetCard(
                            selectedPreset = threeDPresetState.intValue,
                            onPresetChange = { preset ->
                                val previous = threeDPresetState.intValue
                                threeDPresetState.intValue = preset
                                scope.runUsbCommand(
                                    context,
                                    usbCommandFailedMessage,
                                    communication,
                                    spvNotConnectedMessage,
                                    { communication.set3dModePreset(preset) },
                                    null,
                                    { threeDPresetState.intValue = previous }
                                )
                            },
                            cardCornerRadius = settingCardPadding
                        )

                        // The 3D gain card follows the same pattern: the value is written first,
                        // then set3dGain is sent, with previous kept for rollback.
                        Spacer(modifier = Modifier.height(cardSpacing))
                        // 3D Gain
                        ThreeDGainCard(
                            gainDb = threeDGainState.intValue,
                            onGainChange = { gain ->
                                val previous = threeDGainState.intValue
                                threeDGainState.intValue = gain
                                scope.runUsbCommand(
                                    context,
                                    usbCommandFailedMessage,
                                    communication,
                                    spvNotConnectedMessage,
                                    { communication.set3dGain(gain) },
                                    null,
                                    { threeDGainState.intValue = previous }
                                )
                            },
                            cardCornerRadius = settingCardPadding
                        )
                    }

                    // Shown in the advanced view whether or not 3D mode is on, reusing
                    // LedIndicatorCard with the mic icon.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 耳返开关
                    LedIndicatorCard(
                        isEnabled = earMonitorState.value,
                        onToggle = { enabled ->
                            val previous = earMonitorState.value
                            earMonitorState.value = enabled
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                spvNotConnectedMessage,
                                { communication.setEarMonitorEnabled(enabled) },
                                null,
                                { earMonitorState.value = previous }
                            )
                        },
                        cardCornerRadius = settingCardPadding,
                        titleOverride = stringResource(StringResources.DEVICE_DETAIL_EAR_MONITOR),
                        iconRes = R.drawable.ic_feature_mic
                    )
                }

                // The entry card to the advanced settings screen only appears in the basic view,
                // so the advanced view offers no link to itself.
                if (!advancedViewState.value) {
                    // Spacer between the scene card and the advanced settings entry card.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // Clicking navigates to the DeviceAdvancedSettings route without sending any
                    // USB command.
                    AdvancedSettingsCard(
                        onClick = {
                            navController.navigate(Screen.DeviceAdvancedSettings.route)
                        },
                        cardCornerRadius = settingCardPadding
                    )
                }
            }
        }
    }
}
/*
 * Holds the Done and focus handlers for a device header text field. These
 * two handlers share one MutableState<Boolean> flag, so together they hide the keyboard and call
 * onFocusCleared once per editing session. It ends with a composable placeholder for when no
 * device content is present.
 */
private fun deviceHeaderFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setDeviceHeaderFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Clearing the flag before hiding the keyboard makes the focus-loss event that may follow return
 * early at the flag check, so onFocusCleared is not called twice.
 */
private fun onDeviceHeaderDone(
    keyboard: SoftwareKeyboardController?,
    onFocusCleared: () -> Unit,
    hadFocus: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope,
) {
    setDeviceHeaderFlag(hadFocus, false)
    keyboard?.hide()
    onFocusCleared()
}

private fun onDeviceHeaderFocusChanged(
    keyboard: SoftwareKeyboardController?,
    hadFocus: MutableState<Boolean>,
    onFocusCleared: () -> Unit,
    focusState: FocusState,
) {
    // Gaining focus only records that the field was focused.
    if (focusState.isFocused) {
        setDeviceHeaderFlag(hadFocus, true)
        return
    }
    // A focus-loss event while the flag is false does nothing, for example after Done has already
    // run.
    if (!deviceHeaderFlag(hadFocus)) return
    setDeviceHeaderFlag(hadFocus, false)
    keyboard?.hide()
    onFocusCleared()
}

/**
 * A centered column: a 170dp circle holding a 110dp image, an 18dp gap, the title, an 8dp gap and
 * the subtitle.
 */
@Composable
fun DeviceEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Box(
            modifier = Modifier
                .size(170.dp)
                .clip(CircleShape)
                .background(BackgroundSoftAlt),
            contentAlignment = Alignment.Center
        ) {
            // The null contentDescription treats the image as decorative for accessibility
            // services.
            Image(
                painter = painterResource(id = R.drawable.ic_eq_empty),
                contentDescription = null,
                modifier = Modifier.size(110.dp)
            )
        }

        Spacer(Modifier.height(18.dp))

        Text(
            text = stringResource(StringResources.DEVICE_EMPTY_TITLE),
            color = TextNearBlack,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = stringResource(StringResources.DEVICE_EMPTY_SUBTITLE),
            color = TextMuted,
            fontSize = 14.sp
        )
    }
}
/*
 * Draws the device banner image and a centred playback status label. DeviceImageSection builds one
 * cached Coil request per URL and feeds its single painter to two stacked images. The lower image
 * is blurred. The upper one stays sharp, but its four edges are erased with gradient masks, so the
 * blur shows through at the borders. PlayingStatus only picks between two localized strings from a
 * boolean.
 */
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
/*
 * Renders a horizontal volume slider from 0 to 100 between two volume icons, with percentage
 * labels below it. The caller owns the volume: drags turn pointer positions into integer volumes
 * reported through onVolumeChange, and the new value comes back as the volume parameter, which the
 * Canvas redraws and the labels reposition from. onDragStateChange brackets each gesture with true
 * and false. Two measured widths, of the whole column and of the track box, are stored in state
 * and gate the label row until layout has run once.
 */
@Composable
fun CustomVolumeSlider(
    volume: Int,
    onVolumeChange: (Int) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
) {
    val localHapticFeedback = LocalHapticFeedback.current
    // Remembers which edge value last buzzed; it is cleared once the volume leaves both edges, so
    // moving back to 0 or 100 buzzes again, and going straight from 0 to 100 buzzes because the
    // values differ.
    var lastEdgeHapticVolume by remember { mutableStateOf<Int?>(null) }
    var sliderWidthPx by remember { mutableIntStateOf(0) }
    // The state object is kept as well as delegated, because the draw call below receives the
    // MutableIntState itself rather than a plain Int.
    val trackWidthState = remember { mutableIntStateOf(0) }
    var trackWidthPx by trackWidthState
    val density = LocalDensity.current
    val activeTrackColor = volumeActiveTrack
    val inactiveTrackColor = volumeInactiveTrack
    val thumbColor = textLight
    val labelColor = textDark
    val currentValueColor = volumeCurrentValueText
    val thumbSizeDp = 24.dp

    // 左右两端（0/100）边界震动
    LaunchedEffect(volume) {
        if (volume == 0 || volume == 100) {
            if (lastEdgeHapticVolume != volume) {
                localHapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                lastEdgeHapticVolume = volume
            }
        } else if (lastEdgeHapticVolume != null) {
            lastEdgeHapticVolume = null
        }
    }

    Column(modifier = Modifier.fillMaxWidth().onSizeChanged { sliderWidthPx = it.width }) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_volume_down), contentDescription = null, modifier = Modifier.size(thumbSizeDp).alpha(0.6f), tint = textSecondary)
            Box(
                modifier = Modifier.weight(1f).height(56.dp).onSizeChanged { trackWidthPx = it.width }
                .pointerInput(Unit) {
                    // The same 12dp half-thumb inset is kept at both ends, so the thumb centre
                    // never leaves the track; range is at least 1 to avoid dividing by zero on a
                    // tiny box.
                    var thumbHalfWidth = 12.dp.toPx()
                    // Start and move share the mapping: with a 224px box and a 12px inset, the
                    // range is 200, so x = 112 gives 50, and x = 5 clamps to 12 and gives 0; toInt
                    // truncates, so 99.9% reports 99.
                    detectHorizontalDragGestures(
                        onDragStart = { startOffset -> onDragStateChange(true); val leftX = thumbHalfWidth; val rightX = (size.width - thumbHalfWidth).coerceAtLeast(leftX); val clampedX = startOffset.x.coerceIn(leftX, rightX); val range = (rightX - leftX).coerceAtLeast(1f); val newVol = (((clampedX - leftX) / range) * 100f).toInt().coerceIn(0, 100); onVolumeChange(newVol) },
                        onDragEnd = { onDragStateChange(false) }, onDragCancel = { onDragStateChange(false) },
                        onHorizontalDrag = { change, _ -> val x = change.position.x; val leftX = thumbHalfWidth; val rightX = (size.width - thumbHalfWidth).coerceAtLeast(leftX); val clampedX = x.coerceIn(leftX, rightX); val range = (rightX - leftX).coerceAtLeast(1f); val newVol = (((clampedX - leftX) / range) * 100f).toInt().coerceIn(0, 100); onVolumeChange(newVol) }
                    )
                }
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) { customVolumeSliderDraw(inactiveTrack = inactiveTrackColor, volume = volume, activeTrack = activeTrackColor, thumbColor = thumbColor, thumbRingColor = activeTrackColor, trackWidth = trackWidthState, scope = this) }
            }
            Icon(painterResource(R.drawable.ic_volume_up), contentDescription = null, modifier = Modifier.size(thumbSizeDp).alpha(0.6f), tint = textSecondary)
        }
        // The labels are skipped until both widths are measured, since a zero width would place
        // them wrongly on the first frame.
        if (trackWidthPx > 0 && sliderWidthPx > 0) {
            Spacer(modifier = Modifier.height(4.dp))
            val thumbSizePx = with(density) { thumbSizeDp.toPx() }; val trackPaddingPx = with(density) { 12.dp.toPx() }
            // rightX is the usable track length after 12dp of padding on each side; at least 1 px.
            val rightX = (trackWidthPx - trackPaddingPx * 2f).coerceAtLeast(1f)
            val iconHalfPx = with(density) { 24.dp.toPx() / 2f }; val minBoundary = with(density) { 4.dp.toPx() }
            val maxX = maxOf(iconHalfPx, minBoundary + with(density) { 2.dp.toPx() }).coerceAtLeast(0f)
            // leftPx is where the track starts in the column: the 24dp left icon plus the 12dp
            // padding.
            val leftPx = thumbSizePx + trackPaddingPx; val rightPx = rightX + leftPx
            // Worked at density 1 with a 224px track: rightX = 200, leftPx = 36, rightPx = 236 and
            // maxX = 12, so volume 50 gives 100 + 36 - 12 = 124, inside the clamp [48, 224].
            val currentLabelX = ((volume / 100f) * rightX + leftPx - maxX).coerceIn(leftPx + maxX, rightPx - maxX)
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 16.dp)) {
                // The 0% label sits at the track start, shifted 12dp left.
                Text(text = stringResource(StringResources.COMMON_PERCENT_VALUE, 0), modifier = Modifier.offset(x = with(density) { (leftPx - 12.dp.toPx()).toDp() }, y = 0.dp), color = labelColor, fontSize = 12.sp)
                // The moving label shows only for 1 to 99, so it never doubles the fixed 0% or
                // 100% text; it is drawn 15dp left of the computed point.
                if (volume in 1..99) { Text(text = stringResource(StringResources.COMMON_PERCENT_VALUE, volume), modifier = Modifier.offset(x = with(density) { (currentLabelX - 15.dp.toPx()).toDp() }, y = 0.dp), color = currentValueColor, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
                // The 100% label is pulled 18dp left of the track end.
                Text(text = stringResource(StringResources.COMMON_PERCENT_VALUE, 100), modifier = Modifier.offset(x = with(density) { (rightPx - 18.dp.toPx()).toDp() }, y = 0.dp), color = labelColor, fontSize = 12.sp)
            }
        }
    }
}
/**
 * The slider track with a 12dp inset at both ends, its active part up to volume percent, and the
 * thumb at that point.
 */
private fun customVolumeSliderDraw(
    inactiveTrack: Color,
    volume: Int,
    activeTrack: Color,
    thumbColor: Color,
    thumbRingColor: Color,
    trackWidth: MutableIntState,
    scope: DrawScope,
) = with(scope) {
    val inset = 12.dp.toPx()
    val centerY = size.height / 2f
    val endX = (trackWidth.intValue - inset).coerceAtLeast(inset)
    val thumbX = inset + (endX - inset) * volume.coerceIn(0, 100) / 100f
    drawLine(inactiveTrack, Offset(inset, centerY), Offset(endX, centerY), 6.dp.toPx(), StrokeCap.Round)
    drawLine(activeTrack, Offset(inset, centerY), Offset(thumbX, centerY), 6.dp.toPx(), StrokeCap.Round)
    drawCircle(thumbRingColor, 12.dp.toPx(), Offset(thumbX, centerY))
    drawCircle(thumbColor, 8.dp.toPx(), Offset(thumbX, centerY))
}
/*
 * Renders a white rounded card with a volume heading, a one- or two-line warning, and a volume
 * slider beneath. The card keeps no state of its own. The caller supplies the current volume, and
 * both callbacks are passed unchanged to CustomVolumeSlider, so the caller owns the value and must
 * recompose with any new one. The warning's highlighting works only if the localized string
 * contains the literal "80%".
 */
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
/*
 * Draws the devices screen's feature cards: a row of two tappable cards built from one shared card
 * composable, plus a full-width LED indicator card. None of these composables keeps state. Titles,
 * the enabled flag and every click or toggle action come from the caller, so a tap only calls
 * back, and the caller must recompose with new values.
 */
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
        LedIndicatorCardContent(
            iconRes = iconRes,
            title = titleOverride,
            checked = isEnabled,
            feedback = feedback,
            onCheckedChange = onToggle
        )
    }
}
/*
 * Renders the contents of device settings cards: a row with an icon, a label and a switch for a
 * boolean setting, and a gain card that wraps gain-selection content in a rounded white card. Both
 * read the composition's haptic feedback and either play a long-press vibration or pass the
 * feedback along, then report the user's change to the caller's callback. State stays hoisted:
 * each composable only shows the checked or selected value it is given and never stores it.
 */
@Composable
private fun LedIndicatorCardContent(
    iconRes: Int,
    title: String?,
    checked: Boolean,
    feedback: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onCheckedChange: (Boolean) -> Unit
) {
    // SpaceBetween pushes the icon-and-label group to the start and the switch to the end, and the
    // padding keeps both clear of the card edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Color.Unspecified leaves the drawable's own colours untinted, and a null
            // contentDescription marks the icon as decorative for accessibility services.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.Unspecified
            )
            // Falls back to the default LED indicator label when no title is given
            Text(
                text = title ?: stringResource(StringResources.DEVICE_DETAIL_LED_INDICATOR),
                color = TextDark,
                fontSize = 16.sp
            )
        }

        // Setting the minimum interactive size to 0dp stops Material from padding the switch out
        // to its usual 48dp touch target, so the 40dp height set below decides the row's size.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // The switch shows only the caller's checked value and does not flip until the caller
            // recomposes with a new one. The wrapper lambda is remembered, keyed on feedback and
            // onCheckedChange, so the same instance is reused until either changes.
            Switch(
                checked = checked,
                onCheckedChange = remember(feedback, onCheckedChange) {
                    { state: Boolean ->
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        // The new state is forwarded unchanged; for example, tapping a switch that
                        // is off passes true.
                        onCheckedChange(state)
                    }
                },
                modifier = Modifier.height(40.dp),
                thumbContent = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = TextLight,
                    checkedTrackColor = PrimaryGold,
                    uncheckedThumbColor = TextLight,
                    uncheckedTrackColor = SwitchUncheckedTrack
                )
            )
        }
    }
}

/**
 * The card's corner radius is the only parameter used here; title, icon, gain values and the
 * callback all go straight to the content.
 */
@Composable
fun GainSettingCard(
    title: String,
    iconRes: Int,
    selectedGain: String,
    includeMiddleGain: Boolean = false,
    onGainChange: (String) -> Unit,
    cardCornerRadius: Dp
) {
    // The haptic handle is read in composable scope because CompositionLocals cannot be read from
    // inside the callbacks that later use it.
    val feedback = androidx.compose.ui.platform.LocalHapticFeedback.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(
            containerColor = BackgroundWhite
        )
    ) {
        // Runs inside the Card's ColumnScope, which gainSettingCardContent needs as its receiver.
        gainSettingCardContent(iconRes, title, includeMiddleGain, selectedGain, feedback, onGainChange)
    }
}
/*
 * Builds the scene preset card for the device screen: a white rounded card with a localized title
 * above a preset selector. ScenePresetCard passes the selected mode and change callback straight
 * down to ScenePresetGearSelector. That selector collects the density, haptic feedback, preset
 * labels and fixed sizes, then hands them all to its content composable inside a full-width
 * BoxWithConstraints. Small private helpers supply a centered button label and haptic pulses.
 */
/**
 * Private extension on ColumnScope, so it can only be called from inside a Column. The Box fills
 * the whole parent so the label sits centered in it. Color follows enabled: TextLight when true,
 * TextSecondary when false.
 */
@Composable
private fun ColumnScope.GainButtonLabel(
    enabled: Boolean,
    text: String
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = if (enabled) TextLight else TextSecondary,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 场景预设卡片 - 白色背景卡片，包含场景预设标题和档位选择器
 * @param selectedMode 当前选中的预设
 * @param onModeChange 预设变更回调
 */
@Composable
fun ScenePresetCard(
    selectedMode: String,
    onModeChange: (String) -> Unit,
    cardCornerRadius: Dp
) {
    // The card always fills the available width. The corner radius comes from the caller, while
    // the background is fixed to BackgroundWhite.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(
            containerColor = BackgroundWhite
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text =stringResource(StringResources.DEVICE_DETAIL_SCENE_PRESET),
                fontSize = 16.sp,
                color = TextDark,
                fontWeight = FontWeight.Medium
            )
            // A 12dp gap separates the title from the selector below it.
            Spacer(modifier = Modifier.height(12.dp))
            ScenePresetGearSelector(
                selectedMode = selectedMode,
                onModeChange = onModeChange
            )
        }
    }
}
/**
 * 场景预设档位选择器
 */
@Composable
fun ScenePresetGearSelector(
    selectedMode: String,
    onModeChange: (String) -> Unit
) {
    val density = LocalDensity.current
    val hapticFeedback = LocalHapticFeedback.current
    val defaultBorderColor = DividerSubtle
    val onSelectedChangeState = rememberUpdatedState(onModeChange) // 使用rememberUpdatedState确保正确捕获
    // The selection is passed on both as the plain selectedMode value and as this updated state.
    // Code that keeps the state across recompositions then reads the latest selection, not the one
    // captured at first composition.
    val selectedState = rememberUpdatedState(selectedMode)



    // Each entry pairs a fixed string key with a label looked up through stringResource. The list
    // is rebuilt on every recomposition.
    val presets = listOf(
        "standard" to stringResource(StringResources.DEVICE_DETAIL_STANDARD_MODE),
        "bass" to stringResource(StringResources.DEVICE_DETAIL_BASS_BOOST),
        "super_bass" to stringResource(StringResources.DEVICE_DETAIL_SUPER_BASS_BOOST),
        "spatial" to stringResource(StringResources.DEVICE_DETAIL_SPATIAL_ENHANCEMENT),
        "custom" to stringResource(StringResources.DEVICE_DETAIL_CUSTOM_EQ)
    )
    // 固定尺寸参数
    val fixedWidth = 140.dp
    // These sizes are constants and do not depend on the measured width.
    val fixedHeight = 36.dp

    // The BoxWithConstraints scope is passed as the final argument (this), so the content can read
    // the constraints measured here.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        ScenePresetGearSelectorContent(density, presets, hapticFeedback, selectedMode, selectedState, onSelectedChangeState, fixedWidth, fixedHeight, defaultBorderColor, this)
    }
}
/**
 * Issues a LongPress haptic through the given feedback handler.
 */
internal fun tickHaptic(hapticFeedback: HapticFeedback) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
}

/**
 * Sends exactly the same LongPress feedback as tickHaptic; only the name differs.
 */
internal fun settleHaptic(hapticFeedback: HapticFeedback) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
}

/**
 * A strip of slotWidth-wide preset labels over a tick ruler, with a fixed centre marker; the side
 * padding lets the first and last slot reach the centre. A user drag that settles on another slot
 * reports it through onModeChangeState (the selection gate decides), and a change of selectedMode
 * from outside scrolls the strip to it.
 */
@Composable
private fun ScenePresetGearSelectorContent(
    density: Density,
    presets: List<Pair<String, String>>,
    hapticFeedback: HapticFeedback,
    selectedMode: String,
    selectedState: State<String>,
    onModeChangeState: State<(String) -> Unit>,
    slotWidth: Dp,
    slotHeight: Dp,
    tickColor: Color,
    constraintsScope: BoxWithConstraintsScope,
) {
    val viewportWidthPx = constraintsScope.constraints.maxWidth.toFloat()
    val slotWidthPx = with(density) { slotWidth.toPx() }
    val sidePaddingPx = ((viewportWidthPx - slotWidthPx) / 2f).coerceAtLeast(0f)
    val scrollState = rememberScrollState()
    val selectionGate = remember(scrollState) { ScenePresetSelectionGate(sceneModeToEqIndex(selectedMode)) }
    LaunchedEffect(scrollState) { collectScrollInteractions(scrollState, selectionGate) }
    LaunchedEffect(scrollState, viewportWidthPx) {
        collectScenePresetIndex(scrollState, viewportWidthPx, sidePaddingPx, slotWidthPx, presets, selectionGate, hapticFeedback)
    }
    LaunchedEffect(scrollState, viewportWidthPx) {
        observeScrollSettle(
            scrollState, selectionGate, selectedState, sidePaddingPx, slotWidthPx, viewportWidthPx,
            presets, hapticFeedback, onModeChangeState
        )
    }
    LaunchedEffect(selectedMode, viewportWidthPx) {
        scrollToSelectedMode(scrollState, presets, sidePaddingPx, slotWidthPx, viewportWidthPx, selectedMode)
    }
    val centredIndex = nearestIndex(viewportWidthPx, sidePaddingPx, slotWidthPx, presets, scrollState.value)
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.width(with(density) { sidePaddingPx.toDp() }))
                presets.forEachIndexed { index, (_, label) ->
                    Box(modifier = Modifier.width(slotWidth).height(slotHeight), contentAlignment = Alignment.Center) {
                        Text(
                            text = label,
                            color = if (index == centredIndex) PrimaryGold else TextSecondary,
                            fontSize = 16.sp,
                            fontWeight = if (index == centredIndex) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
                Spacer(modifier = Modifier.width(with(density) { sidePaddingPx.toDp() }))
            }
            Canvas(
                modifier = Modifier
                    .width(with(density) { (sidePaddingPx * 2 + presets.size * slotWidthPx).toDp() })
                    .height(slotHeight)
            ) {
                drawGearTicks(sidePaddingPx, slotWidthPx, presets, tickColor)
            }
        }
        Canvas(modifier = Modifier.matchParentSize()) {
            val x = size.width / 2f
            drawLine(PrimaryGold, Offset(x, size.height - slotHeight.toPx()), Offset(x, size.height), 3.dp.toPx(), StrokeCap.Round)
        }
    }
}
/*
 * Provides pieces of the devices screen: a helper that maps a horizontal scroll offset to the
 * preset slot closest to the viewport center, a canvas routine that draws a tick ruler across the
 * scrollable track, a tappable advanced-settings card, and a modal scene-switch notice.
 * nearestIndex and drawGearTicks use the same track geometry: start padding on both sides plus one
 * itemWidthPx per preset. A change to that layout has to be made in both. The notice keeps no
 * state of its own, so the caller decides when it is shown and removed.
 */
// Index of the preset whose slot lies nearest to the viewport center at the given scroll offset.
internal fun nearestIndex(
    viewportWidthPx: Float,
    startPaddingPx: Float,
    itemWidthPx: Float,
    presets: List<Pair<String, String>>,
    scrollValue: Int,
): Int {
    // Shifts the viewport center into slot space so that each slot's center falls on a whole
    // multiple of itemWidthPx. For example, a viewport of 400, padding of 200, item width of 80
    // and scroll of 160 give 160 + 200 - 200 - 40 = 120.
    val target = scrollValue + viewportWidthPx / 2f - startPaddingPx - (itemWidthPx / 2f)
    // Continuing the example, 120 / 80 = 1.5, and roundToInt rounds half up, so the result is slot
    // 2.
    val index = (target / itemWidthPx).roundToInt()
    // Clamps the result to a valid slot when overscrolled past either end. presets must be
    // non-empty: with size 0 the range is 0..-1, and coerceIn throws.
    return index.coerceIn(0, presets.size - 1)
}

/**
 * Draws vertical ticks from x = 0 across the full width of the scrollable content. It uses only
 * the size of presets, not its contents.
 */
private fun DrawScope.drawGearTicks(
    startPaddingPx: Float,
    itemWidthPx: Float,
    presets: List<Pair<String, String>>,
    tickColor: Color,
) {
    // Matches the content width used by nearestIndex. For example, a padding of 200 and 5 presets
    // of 80 give 800.
    val trackWidth = startPaddingPx * 2 + (presets.size * itemWidthPx)
    val tickStepPx = 8.dp.toPx()
    val minorTickHeightPx = 8.dp.toPx()
    val majorTickHeightPx = 14.dp.toPx()
    val tickThicknessPx = 1.dp.toPx()
    // coerceAtLeast(1) keeps at least one step even when the track is narrower than one tick. At a
    // density of 2, the step is 16px, so 800 / 16 gives 50 steps.
    val tickCount = (trackWidth / tickStepPx).toInt().coerceAtLeast(1)
    // Every tick is centered on this line, whatever its height.
    val centerY = size.height / 2f

    // Ticks alternate between major and minor heights, centered vertically.
    repeat(tickCount + 1) { index ->
        val x = index * tickStepPx
        // Even indices are major, so the tick at x = 0 is tall and major ticks sit 16dp apart.
        // Because repeat runs tickCount + 1 times, the 800px example draws 51 ticks, and the last
        // one is at x = 800.
        val isMajor = index % 2 == 0
        val height = if (isMajor) majorTickHeightPx else minorTickHeightPx
        val top = centerY - (height / 2f)
        val bottom = centerY + (height / 2f)
        drawLine(
            color = tickColor,
            start = Offset(x, top),
            end = Offset(x, bottom),
            strokeWidth = tickThicknessPx,
        )
    }
}

/**
 * The whole card is one click target that calls onClick. The title and arrow are not separately
 * clickable.
 */
@Composable
fun AdvancedSettingsCard(
    onClick: () -> Unit,
    cardCornerRadius: Dp,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite),
    ) {
        // SpaceBetween pins the title to the left edge and the arrow to the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = stringResource(StringResources.DEVICE_DETAIL_ADVANCED_SETTINGS),
                color = textSecondary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
            Image(
                painter = painterResource(id = R.drawable.ic_eq_chevron_right_svg),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * A full-screen overlay with a single action. It must be composed above the content it covers for
 * the dim backdrop to fill the screen.
 */
@Composable
private fun SceneSwitchNoticeDialog(
    onConfirm: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition. Together with indication =
    // null, the backdrop takes taps without showing a ripple.
    val dimInteractionSource = remember { MutableInteractionSource() }
    val dialogShape = RoundedCornerShape(22.dp)
    // Dimmed backdrop that swallows taps without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(
                interactionSource = dimInteractionSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            shape = dialogShape,
            colors = CardDefaults.cardColors(containerColor = backgroundWhite),
        ) {
            // A fixed width of 300dp keeps the dialog the same size regardless of screen width.
            // The padding sits inside that width.
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .padding(horizontal = 24.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_reset_confirm),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(StringResources.DEVICE_SCENE_SWITCH_NOTICE_TITLE),
                    color = textDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(StringResources.DEVICE_SCENE_SWITCH_NOTICE_MESSAGE),
                    color = textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.height(18.dp))
                // The only way to act on the dialog, because the backdrop's click handler is
                // empty. Closing the dialog depends on the caller reacting to onConfirm.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryGold,
                        contentColor = textLight,
                    ),
                ) {
                    ComposableSingletonsDevicesScreenKt.sceneSwitchNoticeActionLabel(this)
                }
            }
        }
    }
}
/*
 * Draws a card with a title and a pill-shaped row of three presets, mapped to the codes 0, 1 and
 * 2. The caller owns the selection: it passes in selectedPreset, and the option whose code matches
 * is filled gold. Tapping any other option gives haptic feedback and reports its code through
 * onPresetChange. Nothing is stored here, so the highlight moves only once the caller passes the
 * new value back in.
 */
// 3D mode preset card: a card with a title and a row of selectable preset labels.
@Composable
fun ThreeDModePresetCard(
    selectedPreset: Int,
    onPresetChange: (Int) -> Unit,
    cardCornerRadius: androidx.compose.ui.unit.Dp
) {
    // Read once per composition and captured by every option's click lambda, so it is also one of
    // the remember keys below.
    val haptic = LocalHapticFeedback.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the title all the width the segmented control does not use; long
            // titles are cut to one line with an ellipsis.
            Text(
                text = stringResource(StringResources.DEVICE_DETAIL_3D_MODE_PRESET),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                fontSize = 16.sp,
                color = textDark,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The 40dp height minus 3dp padding on each side leaves 34dp, which matches each
            // option's height; each corner radius is half its height, which gives fully round
            // ends.
            Row(
                modifier = Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(backgroundButtonNeutral)
                    .padding(3.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // These codes are both what gets compared with selectedPreset and what is sent to
                // onPresetChange; if selectedPreset is outside 0..2, no option is highlighted and
                // every tap fires.
                val presetOptions = listOf(
                    0 to stringResource(StringResources.DEVICE_DETAIL_3D_MODE_GAME),
                    1 to stringResource(StringResources.DEVICE_DETAIL_3D_MODE_MUSIC),
                    2 to stringResource(StringResources.DEVICE_DETAIL_3D_MODE_MOVIE)
                )
                presetOptions.forEach { (preset, label) ->
                    val isSelected = selectedPreset == preset
                    // Keying on isSelected rebuilds the lambda when the selection changes; without
                    // it, a stale flag would let the current option fire again or block one that
                    // was just deselected.
                    val handleClick = remember(preset, isSelected, haptic, onPresetChange) {
                        {
                            // With selectedPreset 1, tapping Music does nothing, while tapping
                            // Movie buzzes and calls onPresetChange(2).
                            if (!isSelected) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onPresetChange(preset)
                            }
                        }
                    }
                    // Clip comes before background and clickable so both the fill and the ripple
                    // stay rounded; the padding comes after clickable, so it counts as part of the
                    // touch area.
                    Box(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(RoundedCornerShape(17.dp))
                            .background(if (isSelected) primaryGold else transparentColor)
                            .clickable(onClick = handleClick)
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The text switches to the light colour so it stays readable on the gold
                        // fill.
                        Text(
                            text = label,
                            color = if (isSelected) textLight else textDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
/*
 * Renders a stateless gain selector. The caller owns the value: it passes it in as gainDb, and
 * each tap reports a new value back through onGainChange, so the highlight moves only when the
 * caller recomposes with the updated value. The header row repeats the value as text, and the pill
 * row below highlights the step equal to gainDb. If gainDb is outside -4..4, no step is
 * highlighted and all nine steps stay tappable.
 */
// A card that shows the current 3D gain value and a row of selectable step buttons from -4 to 4.
@Composable
fun ThreeDGainCard(
    gainDb: Int,
    onGainChange: (Int) -> Unit,
    cardCornerRadius: Dp
) {
    // Read once per composition so the click lambdas can vibrate. It is also a remember key, so
    // the lambdas are rebuilt if the provided feedback object changes.
    val hapticFeedback = LocalHapticFeedback.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = BackgroundWhite)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // 标题行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringResources.DEVICE_DETAIL_3D_GAIN),
                    color = TextDark,
                    fontSize = 16.sp
                )

                // Shows the raw integer even when it lies outside the step range, for example "7
                // dB" with no pill highlighted.
                Text(
                    text = "$gainDb dB",
                    color = TextSecondary,
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 单选按钮行：-4 ~ +4
            val pillHeight = 40.dp
            val pillShape = RoundedCornerShape(20.dp)
            // The range is inclusive at both ends, so it yields nine steps, with 0 in the middle.
            val gainRange = -4..4

            // The 3dp padding is applied after clip and background, so it insets the step buttons
            // inside the grey pill and leaves 40 - 3 - 3 = 34dp of inner height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(pillHeight)
                    .clip(pillShape)
                    .background(BackgroundButtonNeutral)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                gainRange.forEach { value ->
                    val isSelected = gainDb == value
                    // 40dp minus 6dp gives 34dp, exactly the inner height left by the padding. The
                    // 17dp corner radius is half of 34, so each button's ends are fully round,
                    // just as 20dp is half of the outer 40dp.
                    val buttonHeight = pillHeight - 6.dp
                    val buttonShape = RoundedCornerShape(17.dp)

                    // weight(1f) shares the row width equally among the nine boxes once the eight
                    // 3dp gaps are taken out.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(buttonHeight)
                            .clip(buttonShape)
                            .background(if (isSelected) PrimaryGold else TransparentColor)
                            .clickable(
                                onClick = remember(isSelected, hapticFeedback, onGainChange, value) {
                                    {
                                        // Tapping the step that is already selected does nothing:
                                        // there is no vibration and no callback, so the caller
                                        // never receives the current value again.
                                        if (!isSelected) {
                                            // The vibration fires before the callback, so it still
                                            // happens if onGainChange is slow or throws.
                                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                            onGainChange(value)
                                        }
                                    }
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label switches to TextLight while its box is filled with
                        // PrimaryGold; unselected labels stay TextDark on the transparent
                        // background.
                        Text(
                            text = value.toString(),
                            color = if (isSelected) TextLight else TextDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
/*
 * Helpers for a devices screen: a selection handler that vibrates and reports a value only when it
 * is not already selected, one-line readers and writers for Compose state holders, a clamp that
 * limits a filter type to 1..5, and a check on audio usage codes. Callers pass state objects in,
 * so every write goes straight to the shared holder and recomposes whatever reads it.
 */
// Selects a 3D gain value with a long-press haptic, unless it is already selected.
private fun threeDGainClick(isSelected: Boolean, feedback: HapticFeedback, onSelect: (Int) -> Unit, value: Int) {
    // Re-tapping the current value gives neither vibration nor callback, and the haptic always
    // fires before onSelect runs.
    if (!isSelected) {
        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
        onSelect(value)
    }
}



/**
 * Each accessor reads or assigns exactly one holder; the Int and Double setters write intValue or
 * doubleValue, so no boxed value is stored.
 */
private fun devicesScreenReadInt0(state: State<Int>): Int = state.value
private fun devicesScreenReadInt4(state: State<Int>): Int = state.value
private fun devicesScreenSetText11(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText14(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetInt17(state: MutableIntState, value: Int) { state.intValue = value }
private fun devicesScreenSetInt20(state: MutableIntState, value: Int) { state.intValue = value }
private fun devicesScreenSetText23(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetInt29(state: MutableIntState, value: Int) { state.intValue = value }
private fun devicesScreenSetInt32(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Unlike its private neighbours this reader is internal, so other files in the module can call it.
 */
internal fun devicesScreenReadBoolean39(state: State<Boolean>): Boolean = state.value
private fun devicesScreenSetText42(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText45(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText48(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText54(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetDouble60(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun devicesScreenSetText66(state: MutableState<String>, value: String) { state.value = value }
/**
 * Takes Int?, so passing null clears the slider state rather than setting a number.
 */
private fun customVolumeSliderSetInt2(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun customVolumeSliderSetInt5(state: MutableIntState, value: Int) { state.intValue = value }
private fun customVolumeSliderSetInt8(state: MutableIntState, value: Int) { state.intValue = value }
private fun scenePresetGearSelectorReadInt0(state: State<Int>): Int = state.value

// Filter types 1..5 are valid; anything else falls back to 1.
internal fun coerceCs43131FilterType(filterType: Int): Int = when (filterType) {
    // For example, 3 stays 3, while 0, 6 or -1 all become 1.
    1, 2, 3, 4, 5 -> filterType
    else -> 1
}



// Audio usages 1 (media) and 14 (game) count as media playback.
internal fun isMediaPlaybackUsage(usage: Int): Boolean =
    usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME
