package com.belmevo.app.data.remote

import org.json.JSONObject

/**
 * 认证接口非 2xx 响应的强类型异常。
 *
 * 错误体中的错误码字段（可能出现任意一种）：
 *  - `error_code`
 *  - `error`
 *  - `code`（仅当其为字符串时）
 * 任一字段缺失都不视为致命——[errorCode] 返 null，调用方可退回 message 文本判断。
 */
internal class AuthHttpException(
    val status: Int,
    /**
     * 来自 `error_code` / `error` / `code` 字段（按顺序取首个非空）。
     * 取值原样保留。
     */
    val errorCode: String?,
    /** 描述字段，缺失时为兜底 message。 */
    message: String,
) : Exception(message) {

    companion object {
        /**
         * 从非 2xx 响应构造强类型异常。
         * [body] 不是合法 JSON 时所有字段视为缺失。
         * [fallback] 在响应体无 JSON 或描述字段全部缺失时的兜底 message。
         */
        fun from(status: Int, body: String, fallback: String): AuthHttpException {
            // If the body is not valid JSON, code is null and the message is the fallback.
            val obj = runCatching { JSONObject(body) }.getOrNull()
            val code = obj?.optString("error_code")?.takeIf { it.isNotBlank() }
                ?: obj?.optString("error")?.takeIf { it.isNotBlank() }
                ?: obj?.opt("code")?.let { (it as? String)?.takeIf { s -> s.isNotBlank() } }
            // The message comes from error_description, then msg, then message, then fallback.
            val msg = obj?.optString("error_description")?.takeIf { it.isNotBlank() }
                ?: obj?.optString("msg")?.takeIf { it.isNotBlank() }
                ?: obj?.optString("message")?.takeIf { it.isNotBlank() }
                ?: fallback
            return AuthHttpException(status, code, msg)
        }
    }
}
