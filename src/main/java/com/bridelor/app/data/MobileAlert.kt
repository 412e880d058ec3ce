/*
 * One alert from the platform, as the stream and the catch-up list send it: a JSON object with
 * id, title, body and target_path, the in-app page the alert opens.
 */
package com.bridelor.app.data

import org.json.JSONObject

data class MobileAlert(
    val id: Long,
    val title: String,
    val body: String,
    val targetPath: String?
) {
    companion object {
        /**
         * The JSON id wins; sseId, the stream's id line, stands in when the JSON has none. Null
         * when there is no positive id, or neither a title nor a body.
         */
        fun fromJson(json: JSONObject, sseId: Long = 0L): MobileAlert? {
            val id = json.optLong("id", 0L).takeIf { it > 0L } ?: sseId
            if (id <= 0L) return null
            val title = text(json, "title")
            val body = text(json, "body")
            if (title.isBlank() && body.isBlank()) return null
            return MobileAlert(id, title, body, text(json, "target_path").ifBlank { null })
        }

        /** A JSON null reads as empty, not as the word "null". */
        private fun text(json: JSONObject, name: String): String =
            if (json.isNull(name)) "" else json.optString(name, "")
    }
}
