/*
 * Keeps the chosen reasoning effort in private preferences and builds the chat request body around
 * it. A stored value that is missing or outside low, high and max reads back as high, and save and
 * request reject any other value, so thinking stays enabled.
 */
package com.alrotro.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AiConfig {
    private const val MODEL = "deepseek-flash"
    private val efforts = setOf("low", "high", "max")
    private fun prefs(context: Context) =
        context.getSharedPreferences("ai_settings", Context.MODE_PRIVATE)

    fun effort(context: Context) =
        prefs(context).getString("effort", "high").takeIf(efforts::contains) ?: "high"

    fun save(context: Context, effort: String) {
        require(effort in efforts) { "思考强度只能为 low、high 或 max，不能关闭思考" }
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            prefs(context).edit().putString("effort", effort).commit()
        ) { "思考设置保存失败，请重试" }
    }

    fun request(messages: JSONArray, effort: String): JSONObject {
        require(effort in efforts) { "无效的思考强度" }
        return JSONObject()
            .put("model", MODEL)
            .put("messages", messages)
            .put("thinking", JSONObject().put("type", "enabled"))
            .put("reasoning_effort", effort)
            .put("response_format", JSONObject().put("type", "json_object"))
            .put("max_tokens", 32768)
            .put("stream", false)
    }
}
