package com.lanroza.link.network

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanroZaCatalogApiTest {
    @get:Rule
    val service = StandInService(
        firmware = mapOf("1.2.0" to byteArrayOf(1), "1.10.0" to byteArrayOf(2, 3), "1.9" to byteArrayOf(4)),
    )

    @Test
    fun matchesTheUsbProductNameToTheCatalogue() = runBlocking {
        val product = LanroZaCatalogApi.findProductByModel("LanroZa GS35")!!
        assertEquals("GS35", product.model)
        assertEquals(service.productUuid, product.uuid)
        assertTrue(product.hasOtaConfig)
        assertEquals("${service.server.baseUrl}/manual/gs35.html", product.manualUrl("en-US"))
        // Matching ignores case and surrounding spaces, and it accepts a name with extra words
        // after the model.
        assertEquals(product, LanroZaCatalogApi.findProductByModel(" gs35 "))
        assertEquals(product, LanroZaCatalogApi.findProductByModel("LanroZa GS35 USB Audio"))
        assertNull(LanroZaCatalogApi.findProductByModel("Other DAC"))
        assertNull(LanroZaCatalogApi.findProductByModel("  "))
    }

    @Test
    fun listsTheModelsOtaConfigsHighestVersionFirstWithTheirFirmware() = runBlocking {
        val configs = LanroZaCatalogApi.getOtaConfigsForDeviceModel("LanroZa GS35")
        // The configs are sorted by numeric version segments, highest first.
        assertEquals(listOf("1.10.0", "1.9", "1.2.0"), configs.map { it.version })
        assertEquals("GS35", configs.first().productModel)
        val request = Request.Builder().url(configs.first().resolvedFileUrl()).build()
        // The newest entry's resolved URL serves the 1.10.0 bytes.
        assertArrayEquals(byteArrayOf(2, 3), OkHttpClient().newCall(request).execute().use { it.body!!.bytes() })
        assertTrue(LanroZaCatalogApi.getOtaConfigsForDeviceModel("Other DAC").isEmpty())
    }
}
