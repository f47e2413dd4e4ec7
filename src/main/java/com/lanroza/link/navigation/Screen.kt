/*
 * Gives each app page a route string as a singleton in a sealed set, and ranks the four bottom-tab
 * routes so page transitions can pick a slide direction. shouldSlideFromRight turns both routes
 * into tab indices through getScreenIndex and compares them.
 */
package com.lanroza.link.navigation

sealed class Screen(val route: String) {
    object Devices : Screen("devices")
    object EQ : Screen("eq")
    object EQDirectConfig : Screen("eq_direct_config")
    object Service : Screen("service")
    object Profile : Screen("profile")
    object ProfilePersonalSettings : Screen("profile_personal_settings")
    object ProfileEditNickname : Screen("profile_edit_nickname")
    object ProfileEditBio : Screen("profile_edit_bio")
    object FirmwareUpgrade : Screen("firmware_upgrade")
    object Settings : Screen("settings")
    object DeviceDetail : Screen("device_detail/{deviceId}") {
        /**
         * Fills the {deviceId} placeholder in the route pattern; for example, "abc" gives
         * "device_detail/abc".
         */
        fun createRoute(deviceId: String): String = "device_detail/$deviceId"
    }

    object FirmwareVersionHistory : Screen("firmware_version_history")
    object DeviceAdvancedSettings : Screen("device_advanced_settings")
    object Feedback : Screen("feedback")
    object About : Screen("about")
    object SsoLogin : Screen("sso_login")

    companion object {
        /** 底部导航栏 Tab 的顺序 */
        private val bottomNavOrder = listOf("devices", "eq", "service", "profile")

        /**
         * 获取页面在底部导航中的索引
         * @param route 页面路由
         * @return 索引值，不在底部导航中的页面返回 0
         */
        fun getScreenIndex(route: String?): Int {
            // A null route counts as devices (index 0). An unknown route's -1 is raised to 0, so
            // "settings" ranks the same as devices.
            return bottomNavOrder.indexOf(route ?: Devices.route).coerceAtLeast(0)
        }

        /**
         * 判断从一个页面导航到另一个页面时是否应该从右侧滑入
         * @param fromRoute 起始页面路由
         * @param toRoute 目标页面路由
         * @return true 表示从右侧滑入，false 表示从左侧滑入
         */
        fun shouldSlideFromRight(fromRoute: String?, toRoute: String?): Boolean {
            val fromIndex = getScreenIndex(fromRoute)
            val toIndex = getScreenIndex(toRoute)
            // Equal indices, such as two pages that are not tabs, give false; for example, eq (1)
            // to profile (3) gives true.
            return toIndex > fromIndex
        }
    }
}
