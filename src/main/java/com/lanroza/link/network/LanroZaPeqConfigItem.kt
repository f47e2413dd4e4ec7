/*
 * Immutable record of one config entry: eight string fields, compared by value.
 */
package com.lanroza.link.network

data class LanroZaPeqConfigItem(
    val uuid: String,
    val title: String,
    val file: String,
    val desc: String,
    val username: String,
    val productUuid: String,
    val type: String,
    val createTime: String,
)
