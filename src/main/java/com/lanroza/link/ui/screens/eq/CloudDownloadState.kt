package com.lanroza.link.ui.screens.eq

/**
 * Listed in lifecycle order from not downloaded to active.
 */
private enum class CloudDownloadState { NotDownloaded, Downloading, Downloaded, Applying, Active }
