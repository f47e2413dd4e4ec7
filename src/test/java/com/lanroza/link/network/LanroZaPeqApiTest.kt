package com.lanroza.link.network

import com.lanroza.link.R
import com.lanroza.link.ui.models.eq.EqBand
import com.lanroza.link.ui.models.eq.EqFilterType
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanroZaPeqApiTest {
    @get:Rule
    val service = StandInService()
    private val context get() = service.context
    private val model = "LanroZa GS35"

    @Test
    fun savingWithUploadNeedsASignInThenMakesAMineConfigThatCanBeDeleted() = runBlocking {
        val bands = listOf(EqBand(100f, 3.04f, 0.707f, EqFilterType.LowShelf), EqBand(2000f, -2f, 1.2f, EqFilterType.Peak))
        // Uploading while signed out fails with the login-required text, yet the local file is
        // still written, as the next line shows.
        val signedOut = runCatching { LanroZaPeqApi.saveConfig(context, "Desk", "", model, bands, -1f, uploadToCloud = true) }
        assertEquals(context.getString(R.string.auth_error_login_required), signedOut.exceptionOrNull()?.message)
        val kept = LanroZaPeqApi.listLocalConfigs(context).single()

        service.signIn("owner@example.com")
        // Once signed in, the same call uploads the config and records its remote uuid as
        // downloaded.
        val saved = LanroZaPeqApi.saveConfig(context, "My EQ!", "for the desk", model, bands, -1f, uploadToCloud = true)
        val mine = LanroZaPeqApi.queryMineConfigs(context, model).single()
        assertEquals(saved.remoteUuid, mine.uuid)
        assertEquals("My EQ!", mine.title)
        assertEquals("USER", mine.type)
        assertTrue(saved.remoteUuid in LanroZaPeqApi.getDownloadedConfigIds(context))
        // The downloaded copy has the same text as the file saved locally.
        assertEquals(saved.localFile.readText(), LanroZaPeqApi.downloadConfig(context, mine).readText())
        assertEquals(2, LanroZaPeqApi.listLocalConfigs(context).size)
        assertTrue(LanroZaPeqApi.deleteLocalConfig(context, kept.filePath))
        // A path that is not a listed config is refused.
        assertFalse(LanroZaPeqApi.deleteLocalConfig(context, File(context.filesDir, "other.txt").path))
        assertEquals(listOf(saved.localFile.path), LanroZaPeqApi.listLocalConfigs(context).map { it.filePath })

        // Deleting the remote config empties the model's cloud list.
        LanroZaPeqApi.deleteMineConfig(context, mine.uuid)
        assertTrue(LanroZaPeqApi.queryMineConfigs(context, model).isEmpty())
    }
}
