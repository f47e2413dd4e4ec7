package com.lanroza.link

import android.app.Application
import android.content.Context
import com.lanroza.link.network.CronetProvider
import com.lanroza.link.network.LanroZaEnvironment
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.ProfilePrefs

/**
 * 应用入口：保存 Application context，并在任何界面之前完成网络、登录资料与语言的初始化。
 */
class LanroZaLinkApplication : Application() {

    companion object {
        lateinit var appContext: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        LanroZaEnvironment.init(this)
        CronetProvider.init(this)
        // restore must run before any read or write of the profile (see ProfilePrefs.load).
        ProfilePrefs.restore(this)
        AppLanguageManager.applySavedLanguage(this)
    }
}
