package com.lanroza.link

import kotlin.jvm.JvmStatic

/**
 * 通过 Application context 获取字符串资源的文案入口。
 */
object AppStrings {

    /**
     * Requires LanroZaLinkApplication.appContext to be initialised before any call.
     */
    @JvmStatic
    fun get(id: Int): String =
        LanroZaLinkApplication.appContext.getString(id)

    /**
     * Spread operator forwards the arguments individually, not as a single array.
     */
    @JvmStatic
    fun get(id: Int, vararg formatArgs: Any): String =
        LanroZaLinkApplication.appContext.getString(id, *formatArgs)
}
