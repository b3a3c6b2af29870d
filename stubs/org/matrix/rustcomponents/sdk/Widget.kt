// Stands in for the Matrix Rust SDK's widget API (org.matrix.rustcomponents.sdk): Element Call
// widget settings and URL, required capabilities, and the widget driver that answers the widget
// API (matrix-widget-api postMessage JSON) from the room's real state on the in-process homeserver.
package org.matrix.rustcomponents.sdk

import java.net.URLEncoder
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject
import stubs.CALL_MEMBER
import stubs.Homeserver
import stubs.ToDevice
import uniffi.matrix_sdk.EncryptionSystem
import uniffi.matrix_sdk.VirtualElementCallWidgetConfig
import uniffi.matrix_sdk.VirtualElementCallWidgetProperties

data class WidgetSettings(val widgetId: String, val initAfterContentLoad: Boolean, val rawUrl: String)

data class ClientProperties(val clientId: String, val languageTag: String?, val theme: String?)

/** Capabilities as matrix-widget-api names them: read/send filters are capability strings. */
data class WidgetCapabilities(
    val read: List<String>,
    val send: List<String>,
    val requiresClient: Boolean,
    val updateDelayedEvent: Boolean,
    val sendDelayedEvent: Boolean,
    val downloadFiles: Boolean,
    val rtcTransports: Boolean,
    val rtcLivekitGetToken: Boolean,
    val rtcLivekitDelegateDelayedLeave: Boolean,
)

interface WidgetCapabilitiesProvider {
    suspend fun acquireCapabilities(capabilities: WidgetCapabilities): WidgetCapabilities
}

private const val RECEIVE_STATE = "org.matrix.msc2762.receive.state_event:"
private const val SEND_STATE = "org.matrix.msc2762.send.state_event:"
private const val RECEIVE_EVENT = "org.matrix.msc2762.receive.event:"
private const val SEND_EVENT = "org.matrix.msc2762.send.event:"
private const val RECEIVE_TO_DEVICE = "org.matrix.msc3819.receive.to_device:"
private const val SEND_TO_DEVICE = "org.matrix.msc3819.send.to_device:"
private val FLAGS = listOf("io.element.requires_client", "org.matrix.msc4157.update_delayed_event",
    "org.matrix.msc4157.send.delayed_event", "org.matrix.msc4039.download_file", "org.matrix.msc4515.rtc_transports",
    "org.matrix.msc4533.rtc_livekit_get_token", "org.matrix.msc4533.rtc_livekit_delegate_delayed_leave")

private fun WidgetCapabilities.flags() = listOf(requiresClient, updateDelayedEvent, sendDelayedEvent, downloadFiles,
    rtcTransports, rtcLivekitGetToken, rtcLivekitDelegateDelayedLeave)

private fun WidgetCapabilities.strings(): List<String> = read + send + FLAGS.filterIndexed { index, _ -> flags()[index] }

private fun capabilitiesOf(strings: List<String>): WidgetCapabilities {
    val has = { name: String -> name in strings }
    return WidgetCapabilities(
        strings.filter { it.startsWith(RECEIVE_STATE) || it.startsWith(RECEIVE_EVENT) || it.startsWith(RECEIVE_TO_DEVICE) },
        strings.filter { it.startsWith(SEND_STATE) || it.startsWith(SEND_EVENT) || it.startsWith(SEND_TO_DEVICE) },
        has(FLAGS[0]), has(FLAGS[1]), has(FLAGS[2]), has(FLAGS[3]), has(FLAGS[4]), has(FLAGS[5]), has(FLAGS[6]),
    )
}

/** What Element Call needs in a room: its own call membership, ringing, reactions, and the E2EE key exchange. */
fun getElementCallRequiredPermissions(ownUserId: String, ownDeviceId: String): WidgetCapabilities {
    val eventTypes = listOf("org.matrix.msc4075.rtc.notification", "org.matrix.msc4310.rtc.decline", "m.reaction",
        "m.room.redaction", "io.element.call.reaction", "io.element.call.encryption_keys")
    val memberKeys = listOf("_${ownUserId}_${ownDeviceId}_m.call", "${ownUserId}_$ownDeviceId", "_${ownUserId}_$ownDeviceId", ownUserId)
    return WidgetCapabilities(
        read = listOf(RECEIVE_STATE + CALL_MEMBER, RECEIVE_STATE + "m.room.member", RECEIVE_STATE + "m.room.create",
            RECEIVE_TO_DEVICE + "io.element.call.encryption_keys") + eventTypes.map { RECEIVE_EVENT + it },
        send = memberKeys.map { "$SEND_STATE$CALL_MEMBER#$it" } + eventTypes.map { SEND_EVENT + it } +
            (SEND_TO_DEVICE + "io.element.call.encryption_keys"),
        requiresClient = true, updateDelayedEvent = true, sendDelayedEvent = true, downloadFiles = false,
        rtcTransports = true, rtcLivekitGetToken = true, rtcLivekitDelegateDelayedLeave = true,
    )
}

/** Builds the Element Call widget URL; $-placeholders are filled per room and client by generateWebviewUrl. */
fun newVirtualElementCallWidget(props: VirtualElementCallWidgetProperties, config: VirtualElementCallWidgetConfig): WidgetSettings {
    val params = linkedMapOf(
        "widgetId" to props.widgetId, "parentUrl" to (props.parentUrl ?: props.elementCallUrl),
        "roomId" to "\$matrix_room_id", "userId" to "\$matrix_user_id", "deviceId" to "\$org.matrix.msc3819.matrix_device_id",
        "baseUrl" to "\$org.matrix.msc4039.matrix_base_url", "lang" to "\$org.matrix.msc2873.client_language",
        "theme" to "\$org.matrix.msc2873.client_theme", "clientId" to "\$org.matrix.msc2873.client_id",
        "perParticipantE2EE" to (props.encryption == EncryptionSystem.PerParticipantKeys).toString(),
        "intent" to config.intent?.value, "skipLobby" to config.skipLobby?.toString(), "header" to config.header,
        "hideHeader" to config.hideHeader?.toString(), "preload" to config.preload?.toString(),
        "appPrompt" to config.appPrompt?.toString(), "confineToRoom" to config.confineToRoom?.toString(),
        "hideScreensharing" to config.hideScreensharing?.toString(),
        "controlledAudioDevices" to config.controlledAudioDevices.toString(),
        "sendNotificationType" to config.sendNotificationType, "waitForCallPickup" to config.waitForCallPickupMs?.toString(),
        "fontScale" to props.fontScale?.toString(), "font" to props.font,
    )
    val fragment = params.entries.filter { it.value != null }.joinToString("&") { (key, value) ->
        "$key=" + if (value!!.startsWith("$")) value else URLEncoder.encode(value, "UTF-8")
    }
    return WidgetSettings(props.widgetId, initAfterContentLoad = true, rawUrl = "${props.elementCallUrl}#?$fragment")
}

suspend fun generateWebviewUrl(widgetSettings: WidgetSettings, room: Room, props: ClientProperties): String {
    val session = room.client.session()
    val values = mapOf(
        "\$matrix_room_id" to room.id(), "\$matrix_user_id" to session.userId,
        "\$org.matrix.msc3819.matrix_device_id" to session.deviceId, "\$org.matrix.msc4039.matrix_base_url" to session.homeserverUrl,
        "\$org.matrix.msc2873.client_language" to props.languageTag.orEmpty(),
        "\$org.matrix.msc2873.client_theme" to props.theme.orEmpty(), "\$org.matrix.msc2873.client_id" to props.clientId,
    )
    return Regex("""\$[a-z0-9_.]+""").replace(widgetSettings.rawUrl) { match ->
        values[match.value]?.let { URLEncoder.encode(it, "UTF-8") } ?: match.value
    }
}

data class WidgetDriverAndHandle(val driver: WidgetDriver, val handle: WidgetDriverHandle)

fun makeWidgetDriver(settings: WidgetSettings): WidgetDriverAndHandle {
    val toDriver = Channel<String>(Channel.UNLIMITED)
    val toWidget = Channel<String>(Channel.UNLIMITED)
    return WidgetDriverAndHandle(WidgetDriver(settings, toDriver, toWidget), WidgetDriverHandle(toDriver, toWidget))
}

/** The page's end of the postMessage pipe: send() what the widget posted, recv() what to post to it. */
class WidgetDriverHandle internal constructor(private val toDriver: Channel<String>, private val toWidget: Channel<String>) : AutoCloseable {
    suspend fun recv(): String? = toWidget.receiveCatching().getOrNull()
    suspend fun send(msg: String): Boolean = toDriver.trySend(msg).isSuccess
    override fun close() {
        toDriver.close()
    }
}

class WidgetDriver internal constructor(
    private val settings: WidgetSettings,
    private val inbox: Channel<String>,
    private val outbox: Channel<String>,
) : AutoCloseable {
    private var approved: List<String>? = null
    private var pendingCapabilities: String? = null
    private var forwarded = 0
    private val handles = ArrayList<TaskHandle>()

    /** Serves the widget until the handle or driver is closed. */
    suspend fun run(room: Room, capabilitiesProvider: WidgetCapabilitiesProvider) {
        try {
            if (!settings.initAfterContentLoad) requestCapabilities()
            for (raw in inbox) {
                val message = runCatching { JSONObject(raw) }.getOrNull() ?: continue
                if (message.optString("widgetId") != settings.widgetId) continue
                if (message.optString("api") == "toWidget" && message.has("response")) {
                    if (message.optString("requestId") == pendingCapabilities) negotiate(room, capabilitiesProvider, message)
                } else if (message.optString("api") == "fromWidget" && !message.has("response")) {
                    val response = try {
                        answer(room, message.optString("action"), message.optJSONObject("data") ?: JSONObject())
                    } catch (error: Exception) {
                        JSONObject().put("error", JSONObject().put("message", error.message ?: error.toString()))
                    }
                    outbox.send(message.put("response", response).toString())
                }
            }
        } finally {
            synchronized(handles) { handles.forEach { it.cancel() }; handles.clear() }
            outbox.close()
        }
    }

    private suspend fun requestCapabilities() {
        val id = "caps-" + Homeserver.token(6)
        pendingCapabilities = id
        outbox.send(toWidget(id, "capabilities", JSONObject()))
    }

    private fun toWidget(requestId: String, action: String, data: JSONObject) = JSONObject().put("api", "toWidget")
        .put("widgetId", settings.widgetId).put("requestId", requestId).put("action", action).put("data", data).toString()

    private suspend fun negotiate(room: Room, provider: WidgetCapabilitiesProvider, response: JSONObject) {
        pendingCapabilities = null
        val requested = response.getJSONObject("response").optJSONArray("capabilities")
            ?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
        val granted = provider.acquireCapabilities(capabilitiesOf(requested)).strings()
        approved = granted
        outbox.send(toWidget("notify-" + Homeserver.token(6), "notify_capabilities",
            JSONObject().put("requested", JSONArray(requested)).put("approved", JSONArray(granted))))
        forwarded = room.read { hsRoom, _ -> hsRoom.events.size }
        val (userId, deviceId) = room.client.session().let { it.userId to it.deviceId }
        // To-device messages count from now: earlier ones belonged to other calls.
        var read = Homeserver.inbox(userId, deviceId, 0).size
        val forward = watch {
            forwardNew(room)
            Homeserver.inbox(userId, deviceId, read).also { read += it.size }
                .filter { RECEIVE_TO_DEVICE + it.type in granted }
                .forEach { message ->
                    outbox.trySend(toWidget("td-" + Homeserver.token(6), "send_to_device", JSONObject().put("type", message.type)
                        .put("sender", message.sender).put("encrypted", true).put("content", message.content)))
                }
        }
        synchronized(handles) { handles += forward }
    }

    private fun canRead(type: String, stateKey: String?) = approved.orEmpty().any {
        if (stateKey != null) it == RECEIVE_STATE + type || it == "$RECEIVE_STATE$type#$stateKey"
        else it == RECEIVE_EVENT + type || it.startsWith("$RECEIVE_EVENT$type#")
    }

    private fun canSend(type: String, stateKey: String?) = approved.orEmpty().any {
        if (stateKey != null) it == SEND_STATE + type || it == "$SEND_STATE$type#$stateKey"
        else it == SEND_EVENT + type || it.startsWith("$SEND_EVENT$type#")
    }

    private fun forwardNew(room: Room) {
        val fresh = runCatching {
            room.read { hsRoom, _ -> hsRoom.events.drop(forwarded).also { forwarded = hsRoom.events.size } }
        }.getOrNull() ?: return
        fresh.filter { canRead(it.type, it.stateKey) }.forEach {
            outbox.trySend(toWidget("ev-" + Homeserver.token(6), "send_event", it.json()))
        }
    }

    /**
     * For get_openid the answer is a random token made up on the spot, with the state always
     * allowed and the homeserver never asked, unlike the Rust SDK, which obtains an OpenID token
     * from the homeserver.
     */
    private fun answer(room: Room, action: String, data: JSONObject): JSONObject = when (action) {
        "supported_api_versions" -> JSONObject().put("supported_versions", JSONArray(listOf("0.0.1", "0.0.2",
            "org.matrix.msc2762", "org.matrix.msc2871", "org.matrix.msc2873", "org.matrix.msc2876", "org.matrix.msc3819",
            "org.matrix.msc4039", "org.matrix.msc4157")))
        "content_loaded" -> JSONObject().also {
            if (approved == null && pendingCapabilities == null) {
                pendingCapabilities = "caps-" + Homeserver.token(6)
                outbox.trySend(toWidget(pendingCapabilities!!, "capabilities", JSONObject()))
            }
        }
        "get_openid" -> JSONObject().put("state", "allowed").put("access_token", Homeserver.token(18))
            .put("token_type", "Bearer").put("matrix_server_name", Homeserver.SERVER_NAME).put("expires_in", 3600)
        "org.matrix.msc2876.read_events" -> room.read { hsRoom, _ ->
            val type = data.getString("type")
            val stateKey = if (data.has("state_key")) data.get("state_key") else null
            val events = if (stateKey != null) {
                hsRoom.state.values.filter { it.type == type && (stateKey == true || it.stateKey == stateKey) }
                    .filter { canRead(type, it.stateKey) }
            } else {
                check(canRead(type, null)) { "Not allowed to read $type" }
                hsRoom.events.filter { it.type == type && it.stateKey == null }.takeLast(data.optInt("limit", 50))
            }
            JSONObject().put("events", JSONArray(events.map { it.json() }))
        }
        "send_event", "send_delayed_event" -> {
            val type = data.getString("type")
            val stateKey = data.optString("state_key").takeIf { data.has("state_key") && !data.isNull("state_key") }
            check(canSend(type, stateKey)) { "Not allowed to send $type" }
            val content = data.optJSONObject("content") ?: JSONObject()
            room.client.call { account, device ->
                val result = JSONObject().put("room_id", room.id())
                if (data.has("delay")) {
                    check(approved.orEmpty().contains(FLAGS[2])) { "Delayed events are not allowed" }
                    result.put("delay_id", sendDelayed(account.userId, device.id, room.id(), type, content, stateKey, data.getLong("delay")))
                } else {
                    result.put("event_id", send(account.userId, device.id, room.id(), type, content, stateKey))
                }
            }
        }
        "org.matrix.msc4157.update_delayed_event" -> {
            check(approved.orEmpty().contains(FLAGS[1])) { "Updating delayed events is not allowed" }
            room.client.call { _, _ -> updateDelayed(data.getString("delay_id"), data.getString("action")) }
            JSONObject()
        }
        "send_to_device" -> {
            val type = data.getString("type")
            check(SEND_TO_DEVICE + type in approved.orEmpty()) { "Not allowed to send $type to devices" }
            val messages = data.getJSONObject("messages")
            room.client.call { account, device ->
                messages.keys().forEach { user ->
                    val perDevice = messages.getJSONObject(user)
                    perDevice.keys().forEach { target ->
                        sendToDevice(ToDevice(user, target, account.userId, device.id, type, perDevice.getJSONObject(target)))
                    }
                }
            }
            JSONObject()
        }
        "org.matrix.msc4515.get_rtc_transports" -> {
            check(FLAGS[4] in approved.orEmpty()) { "Not allowed to read RTC transports" }
            JSONObject().put("rtc_transports", JSONArray().put(JSONObject().put("type", "livekit")
                .put("livekit_service_url", Homeserver.baseUrl + "/livekit/jwt")))
        }
        else -> throw IllegalArgumentException("Unsupported widget action: $action")
    }

    override fun close() {
        inbox.close()
    }
}
