/*
 * Defines four top-level icon lambdas that match the icon type of BottomNavItem, each drawing one
 * drawable resource through the Material3 Icon. The caller supplies the modifier and tint, so
 * colouring for selected and unselected states stays with the caller. Because they are top-level
 * vals, each lambda is created once and the same instance is reused on every recomposition.
 */
package com.lanroza.link.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lanroza.link.R

/**
 * contentDescription is null in all four icons, so accessibility services get no description from
 * the icon itself.
 */
internal val devicesIcon = 
    @Composable { modifier: Modifier, tint: Color ->
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_nav_devices),
            contentDescription = null,
            modifier = modifier,
            tint = tint
        )
    }



internal val eqIcon = 
    @Composable { modifier: Modifier, tint: Color ->
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_nav_eq),
            contentDescription = null,
            modifier = modifier,
            tint = tint
        )
    }



internal val serviceIcon = 
    @Composable { modifier: Modifier, tint: Color ->
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_nav_service),
            contentDescription = null,
            modifier = modifier,
            tint = tint
        )
    }



/**
 * Follows the same pattern as the other three and draws the profile drawable.
 */
internal val profileIcon = 
    @Composable { modifier: Modifier, tint: Color ->
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_nav_profile),
            contentDescription = null,
            modifier = modifier,
            tint = tint
        )
    }
