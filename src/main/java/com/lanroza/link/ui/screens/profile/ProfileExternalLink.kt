package com.lanroza.link.ui.screens.profile

/**
 * Identifies which external destination a profile link opens.
 */
private enum class ProfileExternalLink {
    Contact,
    Retailer,
    AccountCenter
}
