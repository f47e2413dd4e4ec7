/*
 * Renders the device page as a scrollable column laid over a fixed top background image: device
 * name header, device image, playback status, a volume card, and a stack of setting cards that
 * depends on advancedViewState. All state is hoisted in from the caller, and every card callback
 * sends its change to the device through scope.runUsbCommand with the shared context, failure
 * message, communication and usbError. Most toggles write the new value into state before the
 * command runs and keep the previous value so a rollback lambda can put it back. Basic-view
 * commands are followed by saveSpvDacAdcToFlash and a device info refresh, while the 3D and ear
 * monitor commands are sent alone.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanroza.link.R
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.utils.SystemVolumeController
import com.lanroza.link.ui.utils.logicalDp
import kotlinx.coroutines.CoroutineScope

// 设备页面内容：顶部背景、设备信息、音量控制以及功能设置卡片
@Composable
fun BoxWithConstraintsScope.DevicesScreenContent(
    model: String,
    nameState: MutableState<String>,
    editingState: MutableState<Boolean>,
    nameDraft: MutableState<String>,
    lastName: MutableState<String>,
    imageState: MutableState<Any?>,
    playingState: MutableState<Boolean?>,
    volumeState: State<Int>,
    volumeDragging: MutableDoubleState,
    featureTitle: String,
    featureSubtitle: String,
    highGainValue: String,
    lowGainValue: String,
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
    usbError: String,
    communication: UsbCommunication,
    scope: CoroutineScope,
    context: Context,
    scrollState: ScrollState,
    volumeController: SystemVolumeController,
    deviceId: String?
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
                name = deviceName,
                model = model,
                editing = editingState.value,
                editedName = editedDeviceName,
                onNameChange = { nameDraft.value = it },
                onEdit = {
                    if (editingState.value) {      //提交编辑的名称
                        // Tapping the edit action while already editing commits the draft, so the
                        // same button both starts and finishes editing; onCommit below goes
                        // through the identical call with the same arguments.
                        scope.commitEditedDeviceName(
                            editingState, nameDraft, communication, lastName, nameState, context, deviceId
                        )
                    } else {
                        // The draft is seeded from the current name before editing is switched on,
                        // so the field opens with the existing name and not with text left over
                        // from an earlier edit.
                        nameDraft.value = nameState.value
                        editingState.value = true
                    }
                },
                onCommit = {
                    scope.commitEditedDeviceName(
                        editingState, nameDraft, communication, lastName, nameState, context, deviceId
                    )
                }
            )

            // The header, image and status spacing uses plain dp, so these gaps do not follow the
            // logicalDp scaling used for the card sizes.
            Spacer(modifier = Modifier.height(8.dp))

            //设备图像
            val deviceImage = imageState.value
            // The image value is passed through as Any?, so whatever type the caller stores,
            // including null, is left to DeviceImageSection to handle.
            DeviceImageSection(deviceImage, deviceImageSize)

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
                    value = volumeState.value,
                    onValueChange = { newVolume ->
                        applyVolumeChange(volumeController, volumeDragging, newVolume)
                    },
                    onSeekEnd = { dragging ->
                        // 拖动结束后才把音量发送给设备
                        if (!dragging) {
                            // Every slider move goes through applyVolumeChange, but the device is
                            // only sent a command once onSeekEnd reports dragging as false; a
                            // callback with dragging true does nothing here.
                            volumeController.onUserDragEnd()
                            scope.runUsbCommand(context, usbCommandFailedMessage, communication, usbError) {
                                // volumeDragEnd runs inside runUsbCommand, so a failure in sending
                                // the final drag value goes through the same error path as the
                                // other USB commands.
                                volumeDragging.volumeDragEnd(communication)
                            }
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
                    // lowGainValue; any other current value, including 0, moves to 1 and shows
                    // highGainValue.
                    FeatureToggleCards(
                        micTitle = featureTitle,
                        onMicClick = {
                            val nextMode = if (workingModeState.intValue == 1) 0 else 1
                            scope.runUsbCommand(context, usbCommandFailedMessage, communication, usbError, {
                                // Each basic setting is written and then saveSpvDacAdcToFlash is
                                // called in the same command block, so the save follows the write
                                // in one runUsbCommand call.
                                communication.setSpvCs43131WorkingMode(nextMode)
                                communication.saveSpvDacAdcToFlash()
                            }) {
                                // Unlike the LED and gain cards, the working mode is only written
                                // into state inside this second lambda, so it needs no previous
                                // value or rollback lambda.
                                workingModeState.intValue = nextMode
                                Toast.makeText(
                                    context,
                                    if (nextMode == 1) highGainValue else lowGainValue,
                                    Toast.LENGTH_SHORT
                                ).show()
                                // After the change the device info is reloaded with lastName, so
                                // other fields on the page can pick up what the device now
                                // reports.
                                refreshDeviceInfo(context, communication, lastName)
                            }
                        },
                        filterTitle = featureSubtitle,
                        onFilterClick = {
                            val nextFilter = nextCs43131FilterType(filterTypeState.intValue)
                            scope.runUsbCommand(context, usbCommandFailedMessage, communication, usbError, {
                                // nextCs43131FilterType picks the filter after the current one;
                                // the state only takes that value in the following lambda, the
                                // same way as the working mode.
                                communication.switchSpvCs43131Filter(nextFilter)
                                communication.saveSpvDacAdcToFlash()
                            }) {
                                filterTypeState.intValue = nextFilter
                                refreshDeviceInfo(context, communication, lastName)
                            }
                        },
                        cardPadding = settingCardPadding,
                        spacing = cardSpacing
                    )

                    // Each card in the basic view is preceded by a cardSpacing spacer, giving
                    // equal gaps between all setting cards.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // LED灯开关卡片
                    LedIndicatorCard(
                        enabled = ledState.value,
                        onChange = { enabled ->
                            val previous = ledState.value
                            ledState.value = enabled
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                usbError,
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
                                    refreshDeviceInfo(context, communication, lastName)
                                },
                                {
                                    // previous was captured before ledState was overwritten, which
                                    // is what lets this lambda restore the card to its state
                                    // before the tap.
                                    ledState.value = previous
                                }
                            )
                        },
                        padding = settingCardPadding
                    )

                    // The mic and headphone cards share GainSettingCard; highGain = true on the
                    // headphone card is the only setting that differs apart from title, icon and
                    // state.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 麦克风增益设置
                    GainSettingCard(
                        title = stringResource(StringResources.DEVICE_DETAIL_MIC_GAIN),
                        icon = R.drawable.ic_feature_mic,
                        value = micGainState.value,
                        onValueChange = { value ->
                            val previous = micGainState.value
                            val gainValue = if (value == "high") 1.0 else 0.0
                            micGainState.value = value
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                usbError,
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
                                    refreshDeviceInfo(context, communication, lastName)
                                },
                                {
                                    // Restores the string, not the sent number, so the card goes
                                    // back to showing the label it had before.
                                    micGainState.value = previous
                                }
                            )
                        },
                        padding = settingCardPadding
                    )

                    // Spacer between the mic and headphone gain cards, matching the cardSpacing
                    // gap used between the other basic cards.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 耳机增益设置
                    GainSettingCard(
                        title = stringResource(StringResources.DEVICE_DETAIL_HEADPHONE_GAIN),
                        icon = R.drawable.ic_feature_headphone_gain,
                        value = headphoneGainState.value,
                        highGain = true,
                        onValueChange = { value ->
                            val previous = headphoneGainState.value
                            val gainValue = when (value) {
                                "high" -> 0
                                "middle" -> 1
                                else -> 2
                            }
                            headphoneGainState.value = value
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                usbError,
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
                                    refreshDeviceInfo(context, communication, lastName)
                                },
                                {
                                    // Puts back the headphone gain label captured before the tap.
                                    headphoneGainState.value = previous
                                }
                            )
                        },
                        padding = settingCardPadding
                    )
                    // This trailing spacer separates the last basic card from the scene card; in
                    // the advanced view no spacer precedes the scene card, so only the column's
                    // vertical padding sits above it.
                    Spacer(modifier = Modifier.height(cardSpacing))
                }

                // The scene card sends no USB command itself; it only records which scene was
                // asked for.
                ScenePresetCard(
                    selectedScene = sceneModeState.value,
                    onSceneClick = { scene ->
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
                    cardPadding = settingCardPadding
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
                        enabled = threeDModeState.value,
                        onChange = { enabled ->
                            val previous = threeDModeState.value
                            threeDModeState.value = enabled
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                usbError,
                                { communication.set3dModeEnabled(enabled) },
                                null,
                                { threeDModeState.value = previous }
                            )
                        },
                        padding = settingCardPadding,
                        label = stringResource(StringResources.DEVICE_DETAIL_3D_MODE),
                        icon = R.drawable.ic_feature_low_latency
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
                            value = threeDPresetState.intValue,
                            onValueChange = { preset ->
                                val previous = threeDPresetState.intValue
                                threeDPresetState.intValue = preset
                                scope.runUsbCommand(
                                    context,
                                    usbCommandFailedMessage,
                                    communication,
                                    usbError,
                                    { communication.set3dModePreset(preset) },
                                    null,
                                    { threeDPresetState.intValue = previous }
                                )
                            },
                            padding = settingCardPadding
                        )

                        // The 3D gain card follows the same pattern: the value is written first,
                        // then set3dGain is sent, with previous kept for rollback.
                        Spacer(modifier = Modifier.height(cardSpacing))
                        // 3D Gain
                        ThreeDGainCard(
                            value = threeDGainState.intValue,
                            onValueChange = { gain ->
                                val previous = threeDGainState.intValue
                                threeDGainState.intValue = gain
                                scope.runUsbCommand(
                                    context,
                                    usbCommandFailedMessage,
                                    communication,
                                    usbError,
                                    { communication.set3dGain(gain) },
                                    null,
                                    { threeDGainState.intValue = previous }
                                )
                            },
                            padding = settingCardPadding
                        )
                    }

                    // Shown in the advanced view whether or not 3D mode is on, reusing
                    // LedIndicatorCard with the mic icon.
                    Spacer(modifier = Modifier.height(cardSpacing))
                    // 耳返开关
                    LedIndicatorCard(
                        enabled = earMonitorState.value,
                        onChange = { enabled ->
                            val previous = earMonitorState.value
                            earMonitorState.value = enabled
                            scope.runUsbCommand(
                                context,
                                usbCommandFailedMessage,
                                communication,
                                usbError,
                                { communication.setEarMonitorEnabled(enabled) },
                                null,
                                { earMonitorState.value = previous }
                            )
                        },
                        padding = settingCardPadding,
                        label = stringResource(StringResources.DEVICE_DETAIL_EAR_MONITOR),
                        icon = R.drawable.ic_feature_mic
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
                        padding = settingCardPadding
                    )
                }
            }
        }
    }
}
