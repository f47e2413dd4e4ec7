package com.lanroza.link.ui.screens.profile

/**
 * One row of the settings region sheet: the region id stored in the profile and its label.
 */
internal data class RegionOption(val id: String, val label: String)
