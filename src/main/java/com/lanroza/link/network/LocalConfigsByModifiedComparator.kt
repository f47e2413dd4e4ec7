/*
 * Orders files newest first by last-modified time.
 */
package com.lanroza.link.network

import java.io.File

internal class LocalConfigsByModifiedComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int =
        compareValues(right.lastModified(), left.lastModified())
}
