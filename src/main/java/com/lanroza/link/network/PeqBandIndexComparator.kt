/*
 * Orders PEQ bands by ascending index.
 */
package com.lanroza.link.network

internal class PeqBandIndexComparator : Comparator<LanroZaPeqApi.PeqBand> {
    override fun compare(left: LanroZaPeqApi.PeqBand, right: LanroZaPeqApi.PeqBand): Int =
        compareValues(left.index, right.index)
}
