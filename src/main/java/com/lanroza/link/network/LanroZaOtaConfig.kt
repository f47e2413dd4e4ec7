/*
 * Holds a release record as strings and derives display values from it: a dotted release date,
 * note lines chosen by language with fallbacks, and a file URL resolved through the HTTP client.
 */
package com.lanroza.link.network

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

data class LanroZaOtaConfig(
    val uuid: String,
    val productUuid: String,
    val productModel: String,
    val name: String,
    val file: String,
    val version: String,
    val desc: String,
    val descEnUs: String,
    val descJaJp: String,
    val descKoKr: String,
    val createTime: String,
) {
    fun releaseDate(): String {
        val output = mutableListOf<String>()
        // First try a timestamp with an offset and reformat it; output ends up with at most one
        // entry.
        DateTimeFormatter.ofPattern("yyyy.MM.dd")
            .runCatching {
                format(OffsetDateTime.parse(createTime))
            }
            .onSuccess(output::add)
            .onFailure {
                // Without an offset, any ISO date-time is accepted, and its first ten characters
                // are kept with hyphens turned to dots.
                DateTimeFormatter.ISO_DATE_TIME
                    .runCatching {
                        parse(createTime)
                        createTime.take(10).replace('-', '.')
                    }
                    .onSuccess(output::add)
            }
        val ret = output.firstOrNull()
        // Unparseable text gets the same truncation, and blank text becomes a dash placeholder.
        if (ret == null) {
            return createTime.take(10).replace('-', '.').ifBlank { "--" }
        }
        return ret
    }

    fun releaseNotes(languageTag: String): List<String> {
        val tag = languageTag.lowercase(Locale.ROOT)
        val raw = when {
            tag.startsWith("") -> descEnUs.ifBlank { desc }
            tag.startsWith("") -> descJaJp.ifBlank { descEnUs.ifBlank { desc } }
            tag.startsWith("") -> descKoKr.ifBlank { descEnUs.ifBlank { desc } }
            else -> desc.ifBlank { descEnUs.ifBlank { descJaJp.ifBlank { descKoKr } } }
        }
        val compact = raw.trim()
        // Blank notes give an empty list; if every split piece trims to nothing, the whole trimmed
        // text becomes the single line.
        if (compact.isEmpty()) return emptyList()
        return compact.split(*charArrayOf())
            .map { line ->
                line.trim().trimStart(*charArrayOf())
            }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf(compact) }
    }

    fun resolvedFileUrl(): String {
        return LanroZaHttpClient.resolveAssetUrl(file)
    }
}
