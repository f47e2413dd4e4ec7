/*
 * Names three external link targets: contact, retailer and account center.
 */
package com.lanroza.link.ui.screens.profile

internal enum class ProfileExternalLink {
    Contact,
    Retailer,
    AccountCenter
}
