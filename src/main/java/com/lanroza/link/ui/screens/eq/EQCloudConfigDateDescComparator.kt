/*
 * Compares cloud config cards by date with the arguments swapped, so a date of 9 sorts before a
 * date of 5.
 */
package com.lanroza.link.ui.screens.eq

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders cloud configs by date, newest first.
internal class EQCloudConfigDateDescComparator : Comparator<EQCloudConfigCard> {
    override fun compare(o1: EQCloudConfigCard, o2: EQCloudConfigCard): Int {
        return compareValues(o2.date, o1.date)
    }
}
