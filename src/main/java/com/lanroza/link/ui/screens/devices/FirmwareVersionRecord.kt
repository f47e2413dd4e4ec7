/*
 * Holds one firmware version's release details, with date and size kept as text.
 */
package com.lanroza.link.ui.screens.devices

internal data class FirmwareVersionRecord(
    val version: String,
    val releaseDate: String,
    val fileSize: String,
    val notes: List<String>
)
