/*
 * One bottom-bar entry: a label, a route, and an icon composable that draws with the modifier and
 * tint the caller passes in.
 */
package com.lanroza.link.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

data class BottomNavItem(
    val label: String,
    val icon: @Composable (modifier: Modifier, tint: Color) -> Unit,
    val route: String
)
