package com.lanroza.link.ui.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Compose lookup of an R.string id from [StringResources]; with arguments the text is formatted,
 * without them it is returned as written.
 */
@Composable
@ReadOnlyComposable
fun stringResource(id: Int, vararg formatArgs: Any): String =
    if (formatArgs.isEmpty()) {
        androidx.compose.ui.res.stringResource(id)
    } else {
        androidx.compose.ui.res.stringResource(id, *formatArgs)
    }
