/*
 * Builds the device screen: it gathers USB device state, system volume and media playback state
 * into Compose state holders and hands them to DevicesContent, or shows DeviceEmptyState when no
 * device is connected. A keyed effect resets everything to defaults on disconnect. While the
 * back-stack entry is resumed, the same effect reads the product name and runtime state from
 * UsbCommunication whenever the connection, profile version or resume state changes. Playback
 * state is kept current by both an AudioManager callback and a once-a-second poll, and scroll
 * direction drives the shared bottom-bar visibility.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundWarmAlt
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.utils.LocalBottomBarVisibility
import com.lanroza.link.ui.utils.LocalDeviceConnectionState
import com.lanroza.link.ui.utils.ProfilePrefs
import com.lanroza.link.ui.utils.RestoreBottomBarOnReturn
import com.lanroza.link.ui.utils.SystemVolumeController
import com.lanroza.link.ui.utils.rememberBackStackEntryResumed
import kotlinx.coroutines.delay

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
        val cacheKey = usbCommunication.getCurrentDeviceCacheKey()!!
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
    val volumeSliderPercent = remember { mutableDoubleStateOf(systemVolumePercent.value) }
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
                DevicesContent(
                    scrollState,
                    defaultDeviceSubtitle,
                    renameDeviceInput,
                    isRenameDialogVisible,
                    usbCommunication,
                    deviceName,
                    coroutineScope,
                    context,
                    profileSaveFailedMessage,
                    currentDeviceCacheKey,
                    deviceBannerImageUrl,
                    isSystemMediaPlaying,
                    systemVolumeController,
                    devicesSpvNotConnected,
                    deviceActionFailed,
                    systemVolumePercent,
                    volumeSliderPercent,
                    cs43131OutputTypeLabel,
                    cs43131WorkingMode,
                    deviceDetailClassAbOutput,
                    deviceDetailClassHOutput,
                    cs43131FilterLabel,
                    cs43131FilterType,
                    isLedEnabled,
                    micGainValue,
                    headphoneGainValue,
                    currentSceneMode,
                    isSceneSwitchDialogVisible,
                    cs43131CurrentGainPreset,
                    cs43131PendingGainPreset,
                    isCs43131GainBusy,
                    navController,
                    isGs35Device,
                    pendingSceneSwitchPreset,
                    isSceneSwitchNoticeVisible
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
