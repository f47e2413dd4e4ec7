/*
 * Uses the same reversed compareValues on date for config cards, so swapping o1 and o2 puts the
 * later date first.
 */
package com.lanroza.link.ui.screens.eq

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders configs by date, newest first.
internal class EQConfigDateDescComparator : Comparator<EQConfigCard> {
    override fun compare(o1: EQConfigCard, o2: EQConfigCard): Int {
        return compareValues(o2.date, o1.date)
    }
}
