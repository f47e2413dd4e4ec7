/*
 * A sample on the EQ curve: normalized x position and gain.
 */
package com.lanroza.link.ui.utils.eq

data class CurvePoint(val xNorm: Float, val gainDb: Float)
