package com.lanroza.link.ui.screens.devices

/** One PEQ band of a scene preset. */
internal data class ScenePeqParam(
    val frequencyHz: Int,
    val gainDb: Double,
    val q: Double = 0.7,
    val filterType: Int = 2
)
