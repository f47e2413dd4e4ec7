/*
 * Holds the default slot contents for a top app bar: an empty actions row and two navigation icons
 * whose content descriptions come from stringResource with StringResources keys.
 */
package com.lanroza.link.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource

// Default actions slot: shows nothing
internal val emptyActions: @Composable RowScope.() -> Unit = 
{
    
}



/**
 * The auto-mirrored arrow flips to point right in right-to-left layouts.
 */
internal val backNavigationIcon: @Composable () -> Unit = 
{
    Icon(
        androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
        stringResource(StringResources.COMMON_BACK)
    )
}



internal val menuNavigationIcon: @Composable () -> Unit = 
{
    Icon(
        androidx.compose.material.icons.Icons.Default.Menu,
        stringResource(StringResources.COMMON_MENU)
    )
}
