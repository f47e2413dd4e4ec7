package com.lanroza.link.ui.screens.profile

/**
 * One row of the settings language sheet: the language tag stored in the profile and its label.
 */
internal data class LanguageOption(val id: String, val label: String)
