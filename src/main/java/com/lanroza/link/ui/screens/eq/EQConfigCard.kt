/*
 * Holds the fields one EQ configuration card shows, with its download, active and applying flags.
 */
package com.lanroza.link.ui.screens.eq

internal data class EQConfigCard(
    val id: String,
    val title: String,
    val author: String,
    val description: String,
    val date: String,
    val file: String,
    val downloaded: Boolean,
    val active: Boolean,
    val applying: Boolean
)
