/*
 * Adds the bound room ID as livekit_alias to LiveKit foci in a widget's call-membership state
 * event. This happens only when the event is a room-scoped m.call whose active focus is multi_sfu
 * LiveKit. Plain and delayed send_event requests are both handled, and any mismatch or parse error
 * returns the message untouched.
 */
package ru.garsanor.messenger.data

import org.json.JSONObject

object MatrixRtcMembershipCompat {
    fun widgetMessage(message: String, widgetId: String, boundRoomId: String): String {
        // Only room IDs starting with ! are written as aliases; any other ID skips parsing
        // entirely.
        if (!boundRoomId.startsWith("!")) return message
        return try {
            val root = JSONObject(message)
            if (root.optString("widgetId") != widgetId ||
                root.optString("api") != "fromWidget" ||
                root.has("response") ||
                root.optString("action") !in setOf("send_event", "send_delayed_event")
            ) return message
            val data = root.optJSONObject("data") ?: return message
            if (data.optString("type") != "org.matrix.msc3401.call.member" ||
                data.opt("state_key") !is String
            ) return message
            val requestRoomId = data.opt("room_id")
            if (requestRoomId is String && requestRoomId.isNotEmpty() && requestRoomId != boundRoomId) {
                return message
            }
            val content = data.optJSONObject("content") ?: return message
            if (content.optString("application") != "m.call" ||
                content.optString("scope") != "m.room" ||
                content.opt("call_id") != ""
            ) return message
            val focusActive = content.optJSONObject("focus_active") ?: return message
            if (focusActive.optString("type") != "livekit" ||
                focusActive.optString("focus_selection") != "multi_sfu"
            ) return message
            val foci = content.optJSONArray("foci_preferred") ?: return message
            var changed = false
            for (index in 0 until foci.length()) {
                val focus = foci.optJSONObject(index) ?: continue
                val url = focus.opt("livekit_service_url") as? String ?: continue
                // A focus is skipped if it is not an object, lacks a non-empty string URL, or
                // already carries an alias, so an existing alias is never overwritten.
                if (focus.optString("type") != "livekit" || url.isEmpty() || focus.has("livekit_alias")) continue
                focus.put("livekit_alias", boundRoomId)
                changed = true
            }
            // Re-serialising only when a focus changed returns the original text otherwise.
            if (changed) root.toString() else message
        } catch (_: Exception) {
            message
        }
    }
}
