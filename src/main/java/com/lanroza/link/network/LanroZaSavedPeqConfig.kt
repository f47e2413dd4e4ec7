/*
 * Links a local PEQ config file to its optional remote uuid and URL.
 */
package com.lanroza.link.network

import java.io.File

data class LanroZaSavedPeqConfig(
    val localFile: File,
    val remoteUuid: String? = null,
    val remoteFileUrl: String? = null,
)
