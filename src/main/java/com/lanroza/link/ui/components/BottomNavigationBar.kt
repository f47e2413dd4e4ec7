/*
 * Draws a floating, pill-shaped bottom navigation bar that reports tab taps through onNavigate and
 * never changes the route itself. Each composition builds a list of three or four BottomNavItem
 * entries, then lays them out in equal-width slots inside a rounded card. The card is placed near
 * the bottom-left of the screen and lifted above the system navigation bar inset. Each slot holds
 * two overlapping AnimatedVisibility layers, a gold indicator and a plain icon with a grey label,
 * so one fades in as the other fades out. Only currentRoute decides which slot is selected.
 */
package com.lanroza.link.ui.components

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Equalizer
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.navigation.Screen
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.utils.AnimationUtils
import com.lanroza.link.ui.utils.logicalDp

/**
 * 默认底部导航栏组件
 * 
 * 结构：
 * - 底层：导航栏背景卡片
 *   - 宽度：301 逻辑像素，高度：56 逻辑像素
 *   - 位置：距离屏幕左侧 37 逻辑像素，底部 16 逻辑像素（加系统导航栏高度）
 *   - 圆角：高度的一半（全圆角）
 * - 上层：导航项容器
 *   - 宽度：301 逻辑像素，高度：56 逻辑像素
 *   - 均分布局，每项等宽
 * - 导航项内部：条件渲染
 *   - 选中态：金色背景 + 图标和文字
 *   - 非选中态：仅显示图标和灰色文字
 *
 * @param currentRoute 当前路由
 * @param onNavigate 导航回调
 * @param isVisible 是否显示底部导航栏（默认为 true）
 * @param showEqItem 是否显示 EQ Tab（默认为 true）
 */
@Composable
fun BottomNavigationBar(
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    isVisible: Boolean = true,
    showEqItem: Boolean = true
) {
    // The context is captured during composition because the click handler below needs it to show
    // the Toast, and a click handler runs outside composition.
    val context = LocalContext.current
    // The haptic handler is read once here and reused by every slot's click handler.
    val hapticFeedback = LocalHapticFeedback.current
    // The text is read during composition so the Service tab's click handler can use a plain
    // string when it shows the Toast.
    val serviceDevelopingSoon = stringResource(StringResources.SERVICE_DEVELOPING_SOON)
    
    // 导航项配置（使用字符串资源）
    val bottomNavItems = buildList {
        // The list is rebuilt on every composition, and its order is the left-to-right order of
        // the tabs. Each icon is a lambda that takes a modifier and a tint, so one item can draw
        // itself in both the selected and the unselected colour.
        add(BottomNavItem(stringResource(StringResources.NAV_DEVICES), { modifier, tint ->
            Icon(Icons.Outlined.Devices, contentDescription = null, modifier = modifier, tint = tint)
        }, Screen.Devices.route))
        // When showEqItem is false the list has three entries instead of four, and the remaining
        // slots widen to share the same total bar width.
        if (showEqItem) {
            // The EQ entry sits second, between Devices and Service, only when it is shown.
            add(BottomNavItem(stringResource(StringResources.NAV_EQ), { modifier, tint ->
                Icon(Icons.Outlined.Equalizer, contentDescription = null, modifier = modifier, tint = tint)
            }, Screen.EQ.route))
        }
        // The Service entry is rendered like the others, but the click handler treats its route
        // specially and never passes it to onNavigate.
        add(BottomNavItem(stringResource(StringResources.NAV_SERVICE), { modifier, tint ->
            Icon(Icons.Outlined.SupportAgent, contentDescription = null, modifier = modifier, tint = tint)
        }, Screen.Service.route))
        // Profile is always the last entry, whatever showEqItem is.
        add(BottomNavItem(stringResource(StringResources.NAV_PROFILE), { modifier, tint ->
            Icon(Icons.Outlined.Person, contentDescription = null, modifier = modifier, tint = tint)
        }, Screen.Profile.route))
    }

    // 颜色配置
    val navBarBackgroundColor = backgroundWhite
    // The selected icon and the selected label both use textLight, drawn on the gold indicator.
    // The unselected state uses textSecondary for both the icon and the label.
    val selectedBackgroundColor = primaryGold
    val selectedIconColor = textLight
    val selectedTextColor = textLight
    val unselectedColor = textSecondary

    // The container fills the available area, so the BottomStart alignment below measures from the
    // bottom-left corner of that whole area and not from the bar.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // 使用逻辑像素转换的尺寸
        val navBarHeight = logicalDp(56)  // 导航栏高度
        // The width adds 241 + 20 + 40 = 301 logical units, matching the 301 given in the
        // component description.
        val navBarTotalWidth = logicalDp(241 + 20 + 40)  // 导航栏总宽度 301
        // 圆角：使用高度的一半值，确保全圆角
        val navBarCornerRadius = navBarHeight / 2
        
        // 获取导航栏系统条高度（用于计算底部边距）
        val density = LocalDensity.current
        // getBottom returns the bottom navigation-bar inset in pixels, and toDp converts it with
        // the current density. When the system reports no bottom inset, this is 0 dp and the bar
        // sits only the 16-unit gap above the bottom edge.
        val navigationBarHeight = with(density) {
            WindowInsets.navigationBars.getBottom(density).toDp()
        }
        // 底层导航栏距离屏幕底部的距离 = 系统导航栏高度 + 距离系统导航栏的间距(bottom)
        // 这样导航栏就会正好在系统导航栏上方
        val navBarOffsetY = navigationBarHeight + logicalDp(16)  // bottom: 16 + 系统导航栏高度
        
    // 选中态指示器的尺寸（不随选项卡数量变化）
    val indicatorWidth = logicalDp(64)
    // The indicator has a fixed size. With four items each slot gets 301 / 4 = 75.25 units, and
    // with three items it gets about 100.33, so the 64-unit indicator fits in either case. minOf
    // keeps whichever radius is smaller; in the same units, half of 52 is 26, which is below 70.
    val indicatorHeight = logicalDp(52)
    // 选中态圆角半径：不超过指示器高度的一半
    val indicatorCornerRadius = minOf(logicalDp(70), indicatorHeight / 2)

    // The outer box is anchored at the bottom-left. It is moved 37 units to the right, and its
    // negative y offset lifts it up by navBarOffsetY. It is twice the bar height, and the animated
    // bar is aligned to its bottom, so the bar's bottom edge sits exactly navBarOffsetY above the
    // screen bottom.
    Box(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .offset(
                x = logicalDp(37),
                y = -navBarOffsetY
            )
            // 高度为导航栏高度的两倍
            .height(navBarHeight * 2)
            .width(navBarTotalWidth)
    ) {
            // 底层：导航栏背景卡片 + 整体显示/隐藏动画效果
            // 使用统一动画资源
            AnimatedVisibility(
                visible = isVisible,
                modifier = Modifier
                    .align(Alignment.BottomCenter),
                enter = AnimationUtils.createBottomBarShowTransition(),
                exit = AnimationUtils.createBottomBarHideTransition()
            ) {
                // 使用 Box 包裹确保内容无论何时都能正确显示
                // contentAlignment = Alignment.Center 确保内容始终在中心对齐
                Box(
                    modifier = Modifier
                        .width(navBarTotalWidth)
                        .height(navBarHeight),
                    contentAlignment = Alignment.Center
                ) {
                    // 导航栏卡片容器
                    // 背景卡片：宽度 301，高度 56，圆角为高度的一半（全圆角）
                    Card(
                        modifier = Modifier
                            .width(navBarTotalWidth)
                            .height(navBarHeight),
                        shape = RoundedCornerShape(navBarCornerRadius),
                        colors = CardDefaults.cardColors(containerColor = navBarBackgroundColor),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                    ) {
                        // 上层：导航项容器 - 均分各 Tab
                        // 每个 Tab 等宽，间距由父容器宽度和内容自然决定
                        Row(
                            modifier = Modifier
                                .width(navBarTotalWidth)
                                .height(navBarHeight),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 单个导航项：条件渲染，选中时显示金色圆角背景
                            bottomNavItems.forEach { item ->
                                val isSelected = currentRoute == item.route
                                // Each slot gets its own interaction source, remembered across
                                // recompositions. It is passed to clickable together with
                                // indication = null, so taps register but no ripple is drawn.
                                val interactionSource = remember { MutableInteractionSource() }

                                // weight(1f) on every child uses up all the free width of the Row,
                                // so SpaceEvenly has no space left to distribute and the slots
                                // come out equal. The whole slot is the tap target, not just the
                                // icon. Every tap fires the LongPress haptic first, including taps
                                // on Service and on the tab that is already selected.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)  // 👈 均分：每项占相等比例
                                        .height(navBarHeight)
                                        .clickable(
                                            interactionSource = interactionSource,
                                            indication = null  // 禁用默认 ripple
                                        ) {
                                            // 触发触觉反馈
                                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                            
                                            // Tapping Service only shows the short Toast, and the
                                            // navigation callback is never invoked for it. If
                                            // currentRoute already equals the Service route, that
                                            // slot still shows as selected, because selection
                                            // comes only from currentRoute.
                                            if (item.route == Screen.Service.route) {
                                                // 服务页：显示提示消息，不执行跳转
                                                Toast.makeText(context, serviceDevelopingSoon, Toast.LENGTH_SHORT).show()
                                            } else {
                                                // 其他页：不在当前页时执行跳转
                                                if (currentRoute != item.route) {
                                                    // onNavigate is skipped when the tapped route equals
                                                    // currentRoute, so tapping the current tab only
                                                    // gives haptic feedback. When currentRoute is null,
                                                    // no slot is selected and a tap on any non-Service
                                                    // tab calls onNavigate.
                                                    onNavigate(item.route)
                                                }
                                            }
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // 选中态：金色背景 + 图标和文字
                                    // 使用 AnimatedVisibility 实现平滑过渡，使用统一动画资源
                                    androidx.compose.animation.AnimatedVisibility(
                                        visible = isSelected,
                                        enter = AnimationUtils.createNavIndicatorEnterTransition(),
                                        exit = AnimationUtils.createNavIndicatorExitTransition()
                                    ) {
        // 选中态指示器：圆角矩形背景 + 图标在上、文字在下
        // 宽度：64 逻辑像素，高度：52 逻辑像素，圆角：高度的一半
                                        Box(
                                            modifier = Modifier
                                                .width(indicatorWidth)
                                                .height(indicatorHeight)
                                                .background(
                                                    selectedBackgroundColor,
                                                    RoundedCornerShape(indicatorCornerRadius)
                                                ),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // 内容居中：垂直排列（图标在上，文字在下）
                                            // 水平方向自动居中以对齐指示器的水平中心
                                            Column(
                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                                verticalArrangement = Arrangement.Center,
                                                horizontalAlignment = Alignment.CenterHorizontally
                                            ) {
                                                // 图标：22dp
                                                item.icon(Modifier.size(22.dp), selectedIconColor)

                                                // 文字：使用设计系统定义的字体规范
                                                Text(
                                                    text = item.label,
                                                    color = selectedTextColor,
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold,  // 700 权重
                                                    modifier = Modifier
                                                        .padding(top = 2.dp)
                                                )
                                            }
                                        }
                                    }

                                    // 非选中态：仅显示图标 + 灰色文字
                                    // 使用 AnimatedVisibility 实现平滑过渡，使用统一动画资源
                                    androidx.compose.animation.AnimatedVisibility(
                                        visible = !isSelected,
                                        enter = AnimationUtils.createNavUnselectedEnterTransition(),
                                        exit = AnimationUtils.createNavUnselectedExitTransition()
                                    ) {
                                        // 内容居中：垂直排列（图标在上，文字在下）
                                        // 水平方向自动居中，与选中态完全一致
                                    Column(
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                            // 图标：22dp
                                            item.icon(Modifier.size(22.dp), unselectedColor)

                                            // 文字：使用次要文字颜色
                                            Text(
                                                text = item.label,
                                                color = unselectedColor,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Normal,
                                                modifier = Modifier
                                                    .padding(top = 3.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
