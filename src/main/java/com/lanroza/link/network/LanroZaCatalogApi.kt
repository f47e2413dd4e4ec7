/*
 * Loads a product catalog and OTA firmware configurations over HTTP and turns their JSON arrays
 * into typed lists. After the first successful product fetch, the list is kept in memory until
 * clearProductCache resets it. A device model is resolved to a product by matching its normalized
 * model and name. That product's uuid then selects its OTA configs. The configs are sorted by
 * comparing the numeric runs in their version strings.
 */
package com.lanroza.link.network

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object LanroZaCatalogApi {
    /**
     * Null means no list is cached. It is volatile so that a list stored by one thread is seen by
     * readers on other threads.
     */
    @Volatile private var cachedProducts: List<LanroZaProduct>? = null

    fun clearProductCache() {
        cachedProducts = null
    }

    /**
     * Blank or null input returns null without calling getProducts. The first pass keeps list
     * order. For example, input " X1 " normalizes to "x1". It misses an exact key "x1 pro" but
     * matches it in the second pass because the key contains the target.
     */
    suspend fun findProductByModel(model: String?): LanroZaProduct? {
        val target = normalizeModel(model)
        if (target.isEmpty()) {
            return null
        }
        val products = getProducts()
        // Exact key match first, then a substring match in either direction.
        return products.firstOrNull { normalizedSearchKeys(it).any { key -> key == target } }
            ?: products.firstOrNull { normalizedSearchKeys(it).any { key -> key.isNotEmpty() && (target.contains(key) || key.contains(target)) } }
    }

    suspend fun getProducts(): List<LanroZaProduct> {
        cachedProducts?.let { return it }
        // The list is cached only after the request and parsing both succeed, so an exception
        // leaves the cache empty and the next call tries again.
        return buildProducts(LanroZaHttpClient.toArray(LanroZaHttpClient.get("/api/v1/products/all"))).also {
            cachedProducts = it
        }
    }

    suspend fun getOtaConfigsByProduct(productModel: String? = null, productUuid: String? = null): List<LanroZaOtaConfig> {
        val params = mapOf("productModel" to productModel, "productUuid" to productUuid)
        return buildOtaConfigs(LanroZaHttpClient.toArray(LanroZaHttpClient.get("/api/v1/ota-configs/all", params)))
    }

    suspend fun getOtaConfigsForDeviceModel(deviceModel: String?): List<LanroZaOtaConfig> {
        // An unmatched model yields an empty list and sends no OTA request.
        val product = findProductByModel(deviceModel) ?: return emptyList()
        return getOtaConfigsByProduct(productUuid = product.uuid)
    }

    /**
     * Missing trailing parts count as zero, so "1.2" equals "1.2.0". Non-digit text is ignored, so
     * "v1.10" ranks above "1.9" because 10 > 9. Two null versions compare as equal.
     */
    fun compareFirmwareVersions(left: String?, right: String?): Int {
        val leftParts = firmwareVersionParts(left)
        val rightParts = firmwareVersionParts(right)
        val count = max(leftParts.size, rightParts.size)
        for (i in 0 until count) {
            val l = leftParts.getOrElse(i) { 0 }
            val r = rightParts.getOrElse(i) { 0 }
            if (l != r) {
                return l.compareTo(r)
            }
        }
        return 0
    }

    private fun buildProducts(array: JSONArray): List<LanroZaProduct> {
        val list = mutableListOf<LanroZaProduct>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped, and optString gives an empty string
            // for absent keys.
            val item = array.optJSONObject(i) ?: continue
            // Banner fields accept several key spellings, and the first non-blank value wins.
            list.add(
                LanroZaProduct(
                    uuid = item.optString("uuid"),
                    model = item.optString("model"),
                    name = item.optString("name"),
                    manual = item.optString("manual"),
                    manualEnUs = item.optString("manual_enUS"),
                    manualJaJp = item.optString("manual_jaJP"),
                    manualKoKr = item.optString("manual_koKR"),
                    bannerImg = item.optFirstString("bannerImg", "bannerIMG", "banner_img"),
                    bannerImgNight = item.optFirstString("bannerImgNight", "banner_img_night"),
                    bannerImgV2 = item.optFirstString("bannerImgV2", "banner_img_v2"),
                    bannerImgT = item.optFirstString("bannerImgT", "banner_img_t"),
                    bannerImgNightT = item.optFirstString("bannerImgNightT", "banner_img_night_t"),
                    bannerImgLT = item.optFirstString("bannerImgLT", "banner_img_lt"),
                    bannerImgRT = item.optFirstString("bannerImgRT", "banner_img_rt"),
                    bannerImgNightLT = item.optFirstString("bannerImgNightLT", "banner_img_night_lt"),
                    bannerImgNightRT = item.optFirstString("bannerImgNightRT", "banner_img_night_rt"),
                    targetLink = item.optString("targetlink"),
                    hasOtaConfig = item.optBoolean("hasotaconfig")
                )
            )
        }
        return list.toList()
    }

    private fun buildOtaConfigs(array: JSONArray): List<LanroZaOtaConfig> {
        val list = mutableListOf<LanroZaOtaConfig>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // productModel comes from a nested product object and is empty when that object is
            // absent.
            list.add(
                LanroZaOtaConfig(
                    uuid = item.optString("uuid"),
                    productUuid = item.optString("productUuid"),
                    productModel = item.optJSONObject("product")?.optString("model").orEmpty(),
                    name = item.optString("name"),
                    file = item.optString("file"),
                    version = item.optString("version"),
                    desc = item.optString("desc"),
                    descEnUs = item.optString("desc_enUS"),
                    descJaJp = item.optString("desc_jaJP"),
                    descKoKr = item.optString("desc_koKR"),
                    createTime = item.optString("createTime")
                )
            )
        }
        // Highest firmware version first, then most recent creation time.
        return list.sortedWith { left, right ->
            val versionDiff = compareFirmwareVersions(right.version, left.version)
            // Passing right before left makes the order descending, so the highest version comes
            // first.
            if (versionDiff != 0) return@sortedWith versionDiff
            // An unparseable or empty createTime becomes MIN, which places that config last among
            // configs with the same version.
            val rightTime = parseTime(right.createTime) ?: OffsetDateTime.MIN
            val leftTime = parseTime(left.createTime) ?: OffsetDateTime.MIN
            rightTime.compareTo(leftTime)
        }
    }

    /**
     * Locale.ROOT keeps lowercasing the same on every device locale.
     */
    private fun normalizeModel(model: String?): String = model.orEmpty().trim().lowercase(Locale.ROOT)

    /**
     * Blank keys are removed because an empty key would match every target in the substring pass.
     * The distinct call drops a name that equals the model.
     */
    private fun normalizedSearchKeys(product: LanroZaProduct): List<String> =
        listOf(product.model, product.name).map(::normalizeModel).filter { it.isNotEmpty() }.distinct()

    private fun parseTime(value: String): OffsetDateTime? =
        try {
            OffsetDateTime.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }

    /**
     * Values are trimmed here, unlike plain optString fields, so a whitespace-only value falls
     * through to the next name.
     */
    private fun JSONObject.optFirstString(vararg names: String): String {
        for (name in names) {
            val value = optString(name).trim()
            if (value.isNotEmpty()) {
                return value
            }
        }
        return ""
    }

    private val firmwareVersionNumberRegex = Regex("\\d+")

    /**
     * Each run of digits becomes one part, so "2.0-rc3" gives [2, 0, 3]. A run too large for Int
     * is dropped, and the parts after it shift left.
     */
    private fun firmwareVersionParts(version: String?): List<Int> =
        firmwareVersionNumberRegex.findAll(version.orEmpty()).mapNotNull { it.value.toIntOrNull() }.toList()
}
