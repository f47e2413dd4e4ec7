/*
 * Two profile editor kinds: nickname and bio.
 */
package com.lanroza.link.ui.screens.profile

enum class ProfileEditorType {
    Nickname,
    Bio
}
