/*
 * Pairs each EQ filter kind with its integer SPV code and its label and description string
 * resources, and converts a code back into a kind.
 */
package com.lanroza.link.ui.models.eq

import com.lanroza.link.R

enum class EqFilterType(
    val spvType: Int,
    val labelRes: Int,
    val descriptionRes: Int,
) {
    Peak(2, R.string.eq_direct_filter_peak, R.string.eq_direct_filter_desc_peak),
    LowPass(4, R.string.eq_direct_filter_low_pass, R.string.eq_direct_filter_desc_low_pass),
    HighPass(5, R.string.eq_direct_filter_high_pass, R.string.eq_direct_filter_desc_high_pass),
    LowShelf(1, R.string.eq_direct_filter_low_shelf, R.string.eq_direct_filter_desc_low_shelf),
    HighShelf(3, R.string.eq_direct_filter_high_shelf, R.string.eq_direct_filter_desc_high_shelf),
    ;

    companion object {
        fun fromSpvType(type: Int): EqFilterType {
            // Unknown codes, such as 0 or 6, fall back to Peak instead of failing.
            return entries.firstOrNull { it.spvType == type } ?: Peak
        }
    }
}
