/*
 * Internal data class pairing a title with a slug; equality compares both fields.
 */
package com.lanroza.link.ui.screens.profile

internal data class AboutLinkItem(val title: String, val slug: String)
