/*
 * Tracks each widget-originated RPC request from arrival to completion and writes one debug log
 * line per phase, with total, SDK and JS-delivery durations. receivedFromWidget registers a
 * request and returns its id. Callers pass that id to mark for intermediate phases, the SDK reply
 * is matched through receivedFromSdk, and finish removes the entry. Every public method
 * synchronizes on the instance, because they share the pending map, the log-line counter and the
 * closed flag. Entries older than a minute are pruned lazily on each call.
 */
package ru.garsanor.messenger.data

import android.content.Context
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

/**
 * Correlates Matrix widget RPC requests with their SDK responses and logs per-phase timings.
 *
 * Only the classified action, the phase and the measured durations are logged; request identifiers
 * and Matrix request bodies never are. Instances exist only while call-resolution diagnostics are
 * enabled.
 */
class MatrixWidgetRpcDiagnostics private constructor(private val widgetId: String) {
    private enum class Action {
        CONTENT_LOADED,
        VERSIONS,
        OPEN_ID,
        CAPABILITIES,
        READ_EVENTS,
        SEND_EVENT,
        CALL_MEMBER,
        DELAYED_CALL_MEMBER,
        DELAYED_EVENT,
        SEND_TO_DEVICE,
        TURN,
        RTC_TRANSPORTS,
        RTC_TOKEN,
        RTC_DELAYED_LEAVE,
        UPDATE_DELAYED_EVENT,
    }

    enum class Phase {
        RECEIVED,
        ADMITTED,
        SEND_START,
        SEND_RETURN,
        SDK_RESPONSE,
        SDK_ERROR,
        JS_OBSERVER_CALLBACK,
        FAILED,
        CANCELLED,
    }

    private data class Entry(
        val action: Action,
        val wireAction: String,
        val started: Long,
        var sendStarted: Long? = null,
        var responseReceived: Long? = null,
    )

    /**
     * Insertion-ordered map from request id to its entry, holding at most MAX_PENDING entries;
     * entries leave through finish, prune or close.
     */
    private val requests = linkedMapOf<String, Entry>()
    /**
     * Counts emitted log lines and is never reset, so after MAX_LINES lines the instance neither
     * logs nor tracks new requests.
     */
    private var lines = 0
    private var closed = false

    @Synchronized
    fun receivedFromWidget(message: String): String? {
        // Returning null here makes the caller's later mark and finish calls no-ops, because they
        // find no entry.
        if (closed || lines >= MAX_LINES) return null
        val payload = parse(message) ?: return null
        // A payload carrying a "response" key is an SDK reply, which receivedFromSdk handles
        // instead.
        if (payload.optString("api") != "fromWidget" || payload.has("response")) return null
        val action = action(payload) ?: return null
        // The safe cast rejects non-string ids such as numbers.
        val requestId = payload.opt("requestId") as? String ?: return null
        if (requestId.isEmpty() || requestId.length > MAX_ID_LENGTH) return null
        // Pruning before the capacity check lets stale entries free slots for new requests.
        prune()
        if (requests.size >= MAX_PENDING) return null
        // For a duplicate id the first entry is kept and the newer request goes untracked.
        if (requestId in requests) return null
        val entry = Entry(action = action, wireAction = payload.optString("action"), started = SystemClock.elapsedRealtime())
        requests[requestId] = entry
        emit(entry, Phase.RECEIVED)
        return requestId
    }

    @Synchronized
    fun mark(requestId: String?, phase: Phase) {
        if (closed || requestId == null) return
        prune()
        val entry = requests[requestId] ?: return
        // Only SEND_START stores a timestamp, which later gives sdkMs; other phases only log.
        if (phase == Phase.SEND_START) entry.sendStarted = SystemClock.elapsedRealtime()
        emit(entry, phase)
    }

    @Synchronized
    fun receivedFromSdk(message: String) {
        // This skips JSON parsing entirely when nothing is pending.
        if (closed || requests.isEmpty()) return
        val payload = parse(message) ?: return
        if (payload.optString("api") != "fromWidget" || !payload.has("response")) return
        val requestId = payload.opt("requestId") as? String ?: return
        prune()
        val entry = requests[requestId] ?: return
        // Only the first reply counts, and its action must equal the request's wire string, so a
        // reply reusing the id for another action is ignored.
        if (entry.responseReceived != null || payload.optString("action") != entry.wireAction) return
        entry.responseReceived = SystemClock.elapsedRealtime()
        val response = payload.optJSONObject("response")
        emit(entry, if (response?.has("error") == true) Phase.SDK_ERROR else Phase.SDK_RESPONSE)
    }

    @Synchronized
    fun finish(requestId: String?, phase: Phase) {
        if (closed || requestId == null) return
        prune()
        val entry = requests[requestId] ?: return
        // An observer callback before any SDK response is dropped, and the entry stays pending.
        if (phase == Phase.JS_OBSERVER_CALLBACK && entry.responseReceived == null) return
        requests.remove(requestId)
        emit(entry, phase)
    }

    @Synchronized
    fun close() {
        // Every method checks this flag first, and nothing sets it back.
        closed = true
        requests.clear()
    }

    private fun emit(entry: Entry, phase: Phase) {
        if (lines >= MAX_LINES) return
        lines++
        val now = SystemClock.elapsedRealtime()
        // Example: started at 1000 and now 1350 gives elapsedMs=350; values are clamped to
        // 0..60000.
        val total = (now - entry.started).coerceIn(0L, MAX_AGE_MILLIS)
        // Measures from send start to the SDK response, or to now if none has arrived yet; -1
        // means SEND_START was never marked. Example: 1100 to 1300 gives 200.
        val sdk = entry.sendStarted?.let { ((entry.responseReceived ?: now) - it).coerceIn(0L, MAX_AGE_MILLIS) } ?: -1L
        // Time since the SDK response arrived, or -1 before it.
        val jsDelivery = entry.responseReceived?.let { (now - it).coerceIn(0L, MAX_AGE_MILLIS) } ?: -1L
        Log.d(
            "GarsanorWidgetRpc",
            "action=${entry.action.name} phase=${phase.name} " +
                "elapsedMs=$total sdkMs=$sdk jsMs=$jsDelivery",
        )
    }

    private fun prune() {
        val now = SystemClock.elapsedRealtime()
        // Expired entries are dropped without a log line.
        requests.entries.removeAll { now - it.value.started > MAX_AGE_MILLIS }
    }

    private fun parse(message: String): JSONObject? {
        if (message.length > MAX_MESSAGE_LENGTH) return null
        val payload = runCatching { JSONObject(message) }.getOrNull() ?: return null
        // A message for another widget id is rejected just like malformed JSON.
        return payload.takeIf { it.optString("widgetId") == widgetId }
    }

    /**
     * Unrecognized actions map to null, so those requests are never tracked.
     */
    private fun action(payload: JSONObject): Action? = when (payload.optString("action")) {
        "content_loaded" -> Action.CONTENT_LOADED
        "supported_api_versions" -> Action.VERSIONS
        "get_openid" -> Action.OPEN_ID
        "org.matrix.msc2974.request_capabilities" -> Action.CAPABILITIES
        "org.matrix.msc2876.read_events" -> Action.READ_EVENTS
        "send_event" -> {
            // Call-member events are classified separately from other sent events by the type
            // field in data.
            if (payload.optJSONObject("data")?.optString("type") == "org.matrix.msc3401.call.member") Action.CALL_MEMBER else Action.SEND_EVENT
        }
        "org.matrix.msc4157.update_delayed_event" -> Action.UPDATE_DELAYED_EVENT
        "send_delayed_event" -> {
            if (payload.optJSONObject("data")?.optString("type") == "org.matrix.msc3401.call.member") Action.DELAYED_CALL_MEMBER else Action.DELAYED_EVENT
        }
        "send_to_device" -> Action.SEND_TO_DEVICE
        "watch_turn_servers" -> Action.TURN
        "org.matrix.msc4515.get_rtc_transports" -> Action.RTC_TRANSPORTS
        "org.matrix.msc4533.rtc_livekit_get_token" -> Action.RTC_TOKEN
        "org.matrix.msc4533.rtc_livekit_delegate_delayed_leave" -> Action.RTC_DELAYED_LEAVE
        else -> null
    }

    companion object {
        private const val MAX_MESSAGE_LENGTH = 1_000_000
        private const val MAX_ID_LENGTH = 256
        private const val MAX_PENDING = 32
        private const val MAX_LINES = 256
        private const val MAX_AGE_MILLIS = 60_000L

        /**
         * Returns null when diagnostics are disabled, so callers hold a nullable instance.
         */
        fun create(context: Context, widgetId: String): MatrixWidgetRpcDiagnostics? =
            if (CallResolutionDiagnostics.enabled(context)) MatrixWidgetRpcDiagnostics(widgetId) else null
    }
}
