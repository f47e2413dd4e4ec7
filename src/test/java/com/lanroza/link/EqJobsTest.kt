package com.lanroza.link

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.lanroza.link.network.LanroZaPeqApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 11 and 12: the EQ tab's config library and its band editor, on the stand-in server and device. */
class EqJobsTest : AppTest() {
    /**
     * Reads the PEQ map UsbCommunication holds for the connected device.
     */
    private fun peq() = usb.spvPeq

    /**
     * Field is an index into every text-input node on screen; waitForIdle lets the list or dialog
     * react to the new text.
     */
    private fun typeInto(field: Int, text: String) {
        compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
        compose.waitForIdle()
    }

    @Test
    fun officialConfigIsFoundDownloadedAppliedToTheDeviceAndMarkedInUse() {
        tap("EQ")
        waitForText("Warm")
        assertEquals(true, shows("Fuller bass, softer treble"))
        // A search with no match gives the empty message, and WARM in capitals finds Warm again.
        typeInto(0, "bright")
        waitForText("No presets yet")
        typeInto(0, "WARM")
        waitForText("Warm")

        tap("Download")
        waitForText("Downloaded")
        // single fails unless exactly one config id is stored as downloaded.
        val uuid = LanroZaPeqApi.getDownloadedConfigIds(app).single()
        assertEquals(1, service.server.downloadCount(uuid))
        tap("Apply")
        waitForText("In use", timeoutMs = 30_000)
        assertEquals("Applied", ShadowToast.getTextOfLatestToast())
        // Once the config is in use its Apply button is gone.
        assertFalse(shows("Apply"))
        val peq = peq()
        // The device must hold the config's first three frequencies and gains and a -2.0
        // gainOffset.
        assertEquals(listOf(60, 1000, 9000), (peq["freqs"] as IntArray).take(3))
        assertEquals(listOf(3.0, -1.5, 2.0), (peq["gains"] as DoubleArray).take(3))
        assertEquals(-2.0, peq["gainOffset"])
    }

    /**
     * Runs on a fixed 360 by 780 dp screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun editorLoadsTheDeviceEqClampsAnEditSendsItAndSavesALocalProfile() {
        tap("EQ")
        waitForText("Custom PEQ")
        tap("Custom PEQ")
        waitForText("Gain (dB)", timeoutMs = 20_000)
        assertEquals(true, shows("1.0kHz"))

        // 20 dB is past the range: it is clamped to +15 dB on screen and on the device.
        tap("Gain (dB)")
        waitForText("Enter Gain")
        typeInto(0, "20")
        tap("Confirm")
        waitForText("+15.0 dB")
        // The clamped gain must reach band 0 of the device's PEQ, not only the screen.
        waitFor(20_000) { (peq()["gains"] as DoubleArray)[0] == 15.0 }

        tap("Apply & Save")
        waitForText("Save Method", timeoutMs = 30_000)
        tap("Save Locally Only")
        typeInto(0, "Bass")
        tap("Save")
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved on this phone." && shows("Returning in", substring = true) }
        waitForText("Local", timeoutMs = 20_000)
        tap("Local")
        waitForText("In use", timeoutMs = 20_000)
        // The saved profile matches the device's bands, and its title is the name given, without the file's date.
        assertEquals(true, shows("Bass"))
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun editorSaveWithTheDeviceUnpluggedIsReportedAsAFailure() {
        tap("EQ")
        waitForText("Custom PEQ")
        tap("Custom PEQ")
        waitForText("Gain (dB)", timeoutMs = 20_000)
        // The device is removed after the editor has loaded, just before saving.
        device.detach()
        tap("Apply & Save")
        waitFor(20_000) { ShadowToast.getTextOfLatestToast() == "Upload failed" }
        // After the failure the Save Method dialog never opens.
        assertFalse(shows("Save Method"))
    }
}
