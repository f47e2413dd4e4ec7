/*
 * Holds an id, title, file path and update time as plain strings.
 */
package com.lanroza.link.network

data class LanroZaLocalPeqConfigItem(
    val id: String,
    val title: String,
    val filePath: String,
    val updateTime: String,
)
