/*
 * Enumerates five states of a cloud item, from not downloaded to active.
 */
package com.lanroza.link.ui.screens.eq

internal enum class CloudDownloadState { NotDownloaded, Downloading, Downloaded, Applying, Active }
