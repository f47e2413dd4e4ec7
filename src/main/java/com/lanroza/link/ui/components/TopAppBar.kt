/*
 * Wraps the Material 3 top app bar with a bold 20sp title and surface-coloured bar using onSurface
 * content colours. It picks at most one navigation icon from the two optional callbacks and passes
 * actions straight through to the right-hand row.
 */
package com.lanroza.link.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 可定制的顶部导航栏
 *
 * @param title 标题文字
 * @param onBackClick 返回按钮点击事件(可选)
 * @param onMenuClick 菜单按钮点击事件(可选)
 * @param actions 右侧操作按钮组
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBar(
    title: String,
    onBackClick: (() -> Unit)? = null,
    onMenuClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The fully qualified name is needed because this function has the same name as the Material 3
    // TopAppBar, so an unqualified call would call itself.
    androidx.compose.material3.TopAppBar(
        title = {
            Text(
                text = title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            when {
                // Back takes priority. When both callbacks are given, only the back arrow is shown
                // and onMenuClick is never used.
                onBackClick != null -> {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                }
                // The menu icon shows only when onBackClick is null. If both are null, the when
                // matches nothing and no navigation icon is drawn.
                onMenuClick != null -> {
                    IconButton(onClick = onMenuClick) {
                        Icon(
                            imageVector = Icons.Default.Menu,
                            contentDescription = "Menu"
                        )
                    }
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            actionIconContentColor = MaterialTheme.colorScheme.onSurface
        )
    )
}
