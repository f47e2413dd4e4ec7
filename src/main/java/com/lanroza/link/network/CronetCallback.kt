package com.lanroza.link.network

/**
 * Cronet 请求回调接口
 *
 * 提供三个回调方法：
 * - onSuccess: 请求成功
 * - onError: 请求失败
 * - onCanceled: 请求取消（可选，默认空实现）
 */
interface CronetCallback {
    fun onSuccess(response: CronetResponse)
    fun onError(error: Throwable)
    /**
     * Has a default body, so implementers only need to override it when cancellation matters.
     */
    fun onCanceled() {}
}
