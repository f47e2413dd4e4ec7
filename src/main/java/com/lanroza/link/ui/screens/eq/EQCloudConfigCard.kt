/*
 * Describes one cloud EQ configuration entry as immutable text fields plus its CloudDownloadState.
 */
package com.lanroza.link.ui.screens.eq

internal data class EQCloudConfigCard(
    val id: String,
    val title: String,
    val author: String,
    val description: String,
    val date: String,
    val file: String,
    val state: CloudDownloadState,
)
