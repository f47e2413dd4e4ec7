/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.lanroza.link.ui.screens.eq

private class ItemsDefaultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
