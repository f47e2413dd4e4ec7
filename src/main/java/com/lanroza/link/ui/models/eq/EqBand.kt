package com.lanroza.link.ui.models.eq

/**
 * EQ频段配置
 */
data class EqBand(
    val frequencyHz: Float,
    val gainDb: Float,
    val q: Float,
    val filter: EqFilterType,
)
