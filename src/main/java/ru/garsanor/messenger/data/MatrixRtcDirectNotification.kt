/*
 * Rewrites a widget's outgoing send_event request for an RTC ring notification so that it mentions
 * only the given peer rather than the whole room. Every failed check, and any parse error, returns
 * the original message text unchanged, so any widget message can be passed through it.
 */
package ru.garsanor.messenger.data

import org.json.JSONArray
import org.json.JSONObject

object MatrixRtcDirectNotification {
    fun widgetMessage(
        message: String,
        widgetId: String,
        boundRoomId: String,
        peerUserId: String?,
    ): String {
        val peerId = peerUserId ?: return message
        // A peer ID is left alone if it is longer than 255 characters, does not start with @, or
        // has no character between the @ and the first colon.
        if (peerId.length > 255 || !peerId.startsWith("@") || peerId.indexOf(':') <= 1) return message
        if (peerId.any { character -> character.isWhitespace() || character.isISOControl() }) return message
        return try {
            val root = JSONObject(message)
            if (root.optString("widgetId") != widgetId ||
                root.optString("api") != "fromWidget" ||
                root.has("response") ||
                root.optString("action") != "send_event"
            ) return message
            val data = root.optJSONObject("data") ?: return message
            if (data.optString("type") != "org.matrix.msc4075.rtc.notification" ||
                !data.isNull("state_key")
            ) return message
            val requestRoomId = data.opt("room_id")
            // A missing or empty room_id is accepted; only an explicit different room stops the
            // rewrite.
            if (requestRoomId is String && requestRoomId.isNotEmpty() && requestRoomId != boundRoomId) {
                return message
            }
            val content = data.optJSONObject("content") ?: return message
            if (content.optString("notification_type") != "ring") return message
            val mentions = content.optJSONObject("m.mentions") ?: return message
            if (mentions.opt("room") != true) return message
            // Only an absent or empty user_ids list is replaced, so [] becomes [peerId]; a
            // non-empty list keeps the message as sent.
            if (mentions.has("user_ids")) {
                val userIds = mentions.optJSONArray("user_ids")
                if (userIds == null || userIds.length() != 0) return message
            }
            mentions.put("room", false).put("user_ids", JSONArray().put(peerId))
            root.toString()
        } catch (_: Exception) {
            message
        }
    }
}
