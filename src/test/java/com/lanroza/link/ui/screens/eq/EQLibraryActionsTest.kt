package com.lanroza.link.ui.screens.eq

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.lanroza.link.R
import com.lanroza.link.communication.listener.CommunicationListener
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import com.lanroza.link.network.LanroZaPeqApi
import com.lanroza.link.network.LanroZaPeqConfigItem
import com.lanroza.link.network.StandInService
import com.lanroza.link.ui.models.eq.EqBand
import com.lanroza.link.ui.models.eq.EqFilterType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standin.StandInSpvDevice
import standin.StandInUsbDeviceConnection
import standin.StandInUsbManager

/** The library's handlers, as the EQ screen calls them, on the stand-in server and device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class])
class EQLibraryActionsTest {
    @get:Rule
    val service = StandInService()
    private val context get() = service.context
    /**
     * Lazy, so the singleton is built only when a test first uses it.
     */
    private val usb by lazy { UsbCommunication.getInstance(context) }

    /**
     * Each holder mirrors one piece of screen state that the handlers read and replace. Local
     * configs are keyed by absolute file path, remote ones by uuid.
     */
    private val downloaded = mutableStateOf(emptySet<String>())
    private val downloading = mutableStateOf(emptySet<String>())
    private val applying = mutableStateOf(emptySet<String>())
    private val local = mutableStateOf(emptyList<LanroZaLocalPeqConfigItem>())
    private val activeDownloaded = mutableStateOf(emptySet<String>())
    private val activeLocal = mutableStateOf(emptySet<String>())
    private val official = mutableStateOf(emptyList<LanroZaPeqConfigItem>())
    private val cloud = mutableStateOf(emptyList<LanroZaPeqConfigItem>())
    private val officialError = mutableStateOf<String?>(null)
    private val cloudError = mutableStateOf<String?>(null)

    @After
    fun closeLink() {
        usb.closeCommunication()
        ReflectionHelpers.setStaticField(UsbCommunication::class.java, "Instance", null)
    }

    private fun connect() {
        StandInSpvDevice.attach(context)
        usb.openCommunication(object : CommunicationListener {
            override fun onSuccess() = Unit
            // Any connect failure throws, so a test cannot carry on without a device.
            override fun onFaild(errorMessage: String) = error(errorMessage)
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each refresh gets a fresh tab holder and fresh loading flags, so only the list and error
     * holders keep results between calls.
     */
    private suspend fun refreshTab(tab: EQTab) = refreshVisibleTab(
        context, downloaded, local, usb, activeDownloaded, activeLocal, mutableStateOf(tab), mutableStateOf(false),
        officialError, official, "failed", cloud, mutableStateOf(false), cloudError,
    )

    private suspend fun refreshLocal() = refreshLocalState(context, downloaded, local, usb, activeDownloaded, activeLocal)

    @Test
    fun theCloudTabAsksForASignInAndApplyWaitsForTheDownload() = runBlocking {
        connect()
        refreshTab(EQTab.Official)
        val warm = official.value.single()
        refreshTab(EQTab.Cloud)
        // While signed out, the Cloud tab puts the login-required text into cloudError.
        assertEquals(context.getString(R.string.auth_error_login_required), cloudError.value)

        // Apply is ignored while the same config is still downloading.
        downloading.value = setOf(warm.uuid)
        // handleApply finds the uuid in downloading and returns without adding it to applying.
        handleApply(this, applying, downloading, context, usb, "ok", downloaded, local, activeDownloaded, activeLocal, "failed", warm.uuid)
        assertTrue(applying.value.isEmpty())
    }

    @Test
    fun aSavedProfileIsInUseOnlyWhileTheDeviceHoldsItsBandsAndGlobalGain() = runBlocking {
        connect()
        // Eight bands with distinct gains from -3.5 to +3.5 dB, Q from 0.5 to 2.25, and the first
        // five filter types in turn.
        val bands = listOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f).mapIndexed { index, freq ->
            EqBand(freq, index - 3.5f, 0.5f + index * 0.25f, EqFilterType.entries[index % 5])
        }
        pushSpvEqProfile(usb, bands, -3f, globalEnabled = true)

        // Saved under the device's product name and not uploaded, so no sign-in is needed.
        val saved = LanroZaPeqApi.saveConfig(context, "Desk", "", usb.productName, bands, -3f, uploadToCloud = false)
        refreshLocal()
        assertEquals(listOf(saved.localFile.absolutePath), local.value.map { it.id })
        // The saved profile is active because the device holds exactly its bands and gain.
        assertEquals(setOf(saved.localFile.absolutePath), activeLocal.value)

        // One band off by 0.5 dB, or the global gain switched off, and the profile is no longer the device's.
        pushSpvEqProfile(usb, bands.mapIndexed { i, b -> if (i == 1) b.copy(gainDb = b.gainDb + 0.5f) else b }, -3f, true)
        refreshLocal()
        assertTrue(activeLocal.value.isEmpty())
        pushSpvEqProfile(usb, bands, -3f, globalEnabled = false)
        refreshLocal()
        assertTrue(activeLocal.value.isEmpty())
    }
}
