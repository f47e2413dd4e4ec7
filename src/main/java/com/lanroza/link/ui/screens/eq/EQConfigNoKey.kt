/*
 * Returns null for any card, which leaves lazy items keyed by position.
 */
package com.lanroza.link.ui.screens.eq

internal object EQConfigNoKey : Function1<EQConfigCard?, Nothing?> {
    override fun invoke(card: EQConfigCard?): Nothing? = null
}
