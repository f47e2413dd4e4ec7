package com.lanroza.link.network

/**
 * Cronet 响应数据类
 *
 * @property statusCode HTTP 状态码
 * @property headers 响应头，key 为 header 名称，value 为值列表
 * @property body 响应体字节数组
 */
data class CronetResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray
) {
    /**
     * 获取响应体的 UTF-8 字符串表示
     *
     * @return 响应体字符串
     */
    fun bodyAsString(): String = String(body, Charsets.UTF_8)
}
