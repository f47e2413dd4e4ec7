package com.lanroza.link.network

import android.content.Context
import org.chromium.net.CronetEngine

/**
 * Cronet 引擎单例
 *
 * 使用前必须调用 [init] 初始化。
 *
 * 配置说明：
 * - enableHttp2: 支持 HTTP/2
 * - enableQuic: 支持 QUIC 协议
 */
object CronetProvider {

    /**
     * Volatile lets the unlocked null check see an engine built on another thread.
     */
    @Volatile
    private var engine: CronetEngine? = null

    /**
     * 初始化 CronetEngine
     *
     * 必须在所有网络请求之前调用，重复调用不会重新创建引擎。
     *
     * @param context 任意 Context，内部使用其 Application Context
     */
    fun init(context: Context) {
        // Fast path skips the lock once built; the second check inside the lock stops two racing
        // callers from building two engines.
        if (engine != null) return
        synchronized(this) {
            if (engine == null) {
                // Uses the application context so the singleton never holds an Activity.
                engine = CronetEngine.Builder(context.applicationContext)
                    .enableHttp2(true)
                    .enableQuic(true)
                    .build()
            }
        }
    }

    /**
     * 获取 CronetEngine 实例
     *
     * @return CronetEngine 单例实例
     * @throws IllegalArgumentException 未初始化时抛出
     */
    fun get(): CronetEngine {
        return requireNotNull(engine) { "CronetEngine not initialized" }
    }
}
