/*
 * Function object that ignores its argument and always returns null, typed as Void?.
 */
package com.lanroza.link.ui.screens.eq

private object ItemsDefaultNull : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
