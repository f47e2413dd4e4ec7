/*
 * Mirrors the music stream's volume as a 0–100 percent StateFlow and lets a slider drag set that
 * volume. Reads go through readPercent, which scales the current step between the stream's min and
 * max. A broadcast receiver, registered between the bound owner's onStart and onStop, refreshes
 * the flow when the volume changes elsewhere. While a drag is in progress, those refreshes are
 * ignored so the flow follows the finger. Repeated drag values that land on the same volume step
 * do not call setStreamVolume again. A drag is expected to end with onUserDragEnd, which clears
 * the drag flag and re-reads the real volume.
 */
package com.lanroza.link.ui.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

class SystemVolumeController(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * getStreamMinVolume exists only from API 28, so earlier versions use 0 as the lowest step.
     */
    private val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
    } else 0

    private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    /**
     * Forcing a range of at least 1 keeps readPercent from dividing by zero when min equals max.
     */
    private val volumeRange = (maxVolume - minVolume).coerceAtLeast(1)

    /**
     * The flow is seeded with a synchronous read, so collectors see the current volume before
     * start runs.
     */
    private val _percentFlow = MutableStateFlow(readPercent())
    val percentFlow: StateFlow<Int> = _percentFlow.asStateFlow()

    private var volumeReceiver: BroadcastReceiver? = null
    private var boundOwner: LifecycleOwner? = null
    private var isUserDragging = false
    /**
     * Holds the last step sent during the current drag; null makes the next drag step always
     * apply.
     */
    private var lastAppliedVolume: Int? = null

    /**
     * Switching to another owner detaches the previous observer, so only one lifecycle drives
     * start and stop. If the owner is already started, the lifecycle replays onStart and the
     * receiver registers at once.
     */
    fun bind(owner: LifecycleOwner) {
        if (boundOwner === owner) return
        boundOwner?.lifecycle?.removeObserver(lifecycleObserver)
        boundOwner = owner
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    fun unbind(owner: LifecycleOwner) {
        if (boundOwner !== owner) return
        owner.lifecycle.removeObserver(lifecycleObserver)
        boundOwner = null
        stop()
    }

    fun start() {
        // The guard means a manual start followed by a lifecycle onStart still registers only one
        // receiver.
        if (volumeReceiver != null) return
        volumeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
                    val stream =
                        intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    // A broadcast without a stream extra (-1) is treated as a music change.
                    if (stream == -1 || stream == AudioManager.STREAM_MUSIC) {
                        updateFromSystem()
                    }
                }
            }
        }
        appContext.registerReceiver(
            volumeReceiver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        )
        // Covers volume changes made while no receiver was registered.
        updateFromSystem()
    }

    fun stop() {
        volumeReceiver?.let {
            appContext.unregisterReceiver(it)
            volumeReceiver = null
        }
    }

    fun onUserDrag(percent: Int) {
        isUserDragging = true
        // The flow gets the requested percent rather than a re-read value, so the slider stays
        // where it is dragged even between volume steps.
        val clamped = percent.coerceIn(0, 100)
        _percentFlow.value = clamped
        applyVolumeForPercent(clamped)
    }

    fun onUserDragEnd() {
        isUserDragging = false
        // The volume may change by other means before the next drag, which then sets its first
        // step whatever this drag applied last.
        lastAppliedVolume = null
        // Snaps the flow to the step actually set: with 15 steps, dragging to 50 applies step 8,
        // and the flow then shows 53.
        updateFromSystem()
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = start()
        override fun onStop(owner: LifecycleOwner) = stop()
    }

    private fun updateFromSystem() {
        if (isUserDragging) return
        _percentFlow.value = readPercent()
    }

    private fun readPercent(): Int {
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // 归一化到 0.0 - 1.0
        val normalized = (current - minVolume).toFloat() / volumeRange
        // With min 0 and max 15, step 7 gives 7/15 = 0.467, which rounds to 47.
        return (normalized * 100f).roundToInt().coerceIn(0, 100)
    }

    private fun applyVolumeForPercent(percent: Int) {
        // 将 0-100% 映射到 minVolume - maxVolume 区间
        val targetVolume = (minVolume + (volumeRange * (percent / 100f)))
            .roundToInt()
            .coerceIn(minVolume, maxVolume)

        // 如果 targetVolume 变化了，就设置一次
        if (lastAppliedVolume != targetVolume) {
            // Flags 0 changes the volume without showing the system volume panel or playing a
            // sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
            lastAppliedVolume = targetVolume
        }
    }
}
