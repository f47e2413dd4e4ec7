/*
 * Holds one product record and turns its manual, banner and link paths into URLs by picking a
 * non-blank candidate and passing it to LanroZaHttpClient's resolvers.
 */
package com.lanroza.link.network

import java.util.Locale

data class LanroZaProduct(
    val uuid: String,
    val model: String,
    val name: String,
    val manual: String,
    val manualEnUs: String,
    val manualJaJp: String,
    val manualKoKr: String,
    val bannerImg: String,
    val bannerImgNight: String,
    val bannerImgV2: String,
    val bannerImgT: String,
    val bannerImgNightT: String,
    val bannerImgLT: String,
    val bannerImgRT: String,
    val bannerImgNightLT: String,
    val bannerImgNightRT: String,
    val targetLink: String,
    val hasOtaConfig: Boolean,
) {
    fun manualUrl(languageTag: String): String {
        // Lowercasing with Locale.ROOT lets the prefix checks match tags such as "EN-US" whatever
        // the device locale.
        val normalized = languageTag.lowercase(Locale.ROOT)
        // Any other tag, e.g. "de-DE", prefers the default manual, then English, Japanese and
        // Korean; if all are blank, an empty string is resolved.
        val raw = when {
            normalized.startsWith("en") -> manualEnUs.ifBlank { manual }
            normalized.startsWith("ja") -> manualJaJp.ifBlank { manualEnUs.ifBlank { manual } }
            normalized.startsWith("ko") -> manualKoKr.ifBlank { manualEnUs.ifBlank { manual } }
            else -> manual.ifBlank { manualEnUs.ifBlank { manualJaJp.ifBlank { manualKoKr } } }
        }
        return LanroZaHttpClient.resolveAssetUrl(raw)
    }

    fun resolvedTargetLink(): String = LanroZaHttpClient.resolveBackendUrl(targetLink)

    fun bannerImageUrl(): String {
        // List order sets priority: V2 first, day images before night ones; if every entry is
        // blank, orEmpty passes an empty string to the resolver.
        val raw = listOf(
            bannerImgV2,
            bannerImgT,
            bannerImg,
            bannerImgLT,
            bannerImgRT,
            bannerImgNightT,
            bannerImgNight,
            bannerImgNightLT,
            bannerImgNightRT,
        ).firstOrNull(String::isNotBlank).orEmpty()
        return LanroZaHttpClient.resolveAssetUrl(raw)
    }
}
