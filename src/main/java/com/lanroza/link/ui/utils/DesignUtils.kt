package com.lanroza.link.ui.utils

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Dp

// 设计稿基准宽度（375）
const val DESIGN_WIDTH = 375

/**
 * 计算逻辑单位
 *
 * 原理：以设计稿宽度(375dp)的1/375作为逻辑单位
 * 优势：在375dp宽度的设备上，1个逻辑单位 = 1dp，与原始设计一致
 *      在不同宽度设备上自动缩放
 */
fun BoxWithConstraintsScope.logicalUnit(): Dp {
    // At a maxWidth of 375 dp one unit equals 1 dp; at 412 dp it is about 1.099 dp.
    return calculateLogicalUnit(maxWidth)
}

/**
 * 逻辑单位转dp - 用于整数逻辑单位
 * 例如：logicalDp(10) 表示 10 个逻辑单位
 */
fun BoxWithConstraintsScope.logicalDp(logicalValue: Int): Dp {
    // For example, logicalDp(10) at a width of 750 dp gives 20 dp.
    return logicalUnit() * logicalValue
}

/**
 * 逻辑单位转dp - 用于小数逻辑单位
 * 例如：logicalDp(10.5f) 表示 10.5 个逻辑单位
 */
fun BoxWithConstraintsScope.logicalDp(logicalValue: Float): Dp {
    return logicalUnit() * logicalValue
}

/**
 * 纯函数：计算逻辑单位（可测试）
 * @param screenWidth 屏幕宽度
 * @return 逻辑单位
 */
fun calculateLogicalUnit(screenWidth: Dp): Dp {
    // Dp divided by Int gives Dp. A zero width gives a zero unit.
    return screenWidth / DESIGN_WIDTH
}
