/*
 * Turns a lazy-list index into the key of items[index]; an out-of-range index throws.
 */
package com.lanroza.link.ui.screens.eq

internal class EQConfigKeyLookup(
    private val key: Function1<EQConfigCard, Any>,
    private val items: List<EQConfigCard>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
