/*
 * Gives the lazy list the content type of items[index]; indexes outside items throw.
 */
package com.lanroza.link.ui.screens.eq

internal class EQConfigContentTypeLookup(
    private val contentType: Function1<EQConfigCard, Any>,
    private val items: List<EQConfigCard>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
