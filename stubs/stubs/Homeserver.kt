// Stands in for the Matrix homeserver: one in-memory server shared by every SDK Client in the
// process (accounts, devices, tokens, rooms with state and timelines, media, receipts, typing,
// key backup, to-device messages, delayed events). The SDK stand-in and the HTTP front call it.
package stubs

import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ErrorKind

/** One stored event. Contents are JSON as on the wire; a redaction empties the content. */
internal class Ev(
    val id: String,
    val roomId: String,
    val type: String,
    val sender: String,
    var content: JSONObject,
    val ts: Long,
    val stateKey: String? = null,
    val txnId: String? = null,
    val senderDevice: String? = null,
) {
    var redacted = false

    fun json(): JSONObject = JSONObject().put("type", type).put("sender", sender).put("event_id", id)
        .put("room_id", roomId).put("origin_server_ts", ts).put("content", JSONObject(content.toString()))
        .apply { stateKey?.let { put("state_key", it) } }

    /** rel_type to related event id of the original content (kept after a redaction empties it). */
    val relation: Pair<String, String>? = content.optJSONObject("m.relates_to")?.let { relation ->
        val target = relation.optString("event_id")
        if (target.isEmpty()) null else relation.optString("rel_type") to target
    }
}

internal class Device(val id: String, val token: String, val name: String, var verified: Boolean) {
    /** The device's published ed25519 signing key. */
    val ed25519: String = Homeserver.token(32)

    /** True once this device holds the backup key (created it, recovered it, or got it by verification). */
    var hasBackupKey = false

    /** To-device messages for this device, in arrival order; each reader keeps its own position. */
    val inbox = ArrayList<ToDevice>()
}

internal class Account(val userId: String, val password: String) {
    var displayName: String? = userId.substring(1).substringBefore(':')
    var avatarUrl: String? = null
    val devices = LinkedHashMap<String, Device>()
    var recoveryKey: String? = null
}

internal class HsRoom(val id: String, val isDirect: Boolean) {
    val events = ArrayList<Ev>()
    val state = LinkedHashMap<Pair<String, String>, Ev>()
    val receipts = HashMap<String, String>()
    val typing = LinkedHashMap<String, Long>()

    fun stateContent(type: String, key: String = ""): JSONObject? =
        state[type to key]?.content?.takeIf { it.length() > 0 }

    fun membership(userId: String): String? = stateContent("m.room.member", userId)?.optString("membership")

    fun members(membership: String): List<String> =
        state.values.filter { it.type == "m.room.member" && it.content.optString("membership") == membership }
            .mapNotNull { it.stateKey }

    /**
     * With no power-levels event every user gets 0 here, while the Matrix spec gives the room
     * creator 100 in that case.
     */
    fun powerLevel(userId: String): Int {
        val levels = stateContent("m.room.power_levels") ?: return 0
        return levels.optJSONObject("users")?.takeIf { it.has(userId) }?.optInt(userId)
            ?: levels.optInt("users_default", 0)
    }

    fun requiredLevel(type: String, isState: Boolean): Int {
        val levels = stateContent("m.room.power_levels") ?: return 0
        levels.optJSONObject("events")?.takeIf { it.has(type) }?.let { return it.optInt(type) }
        return if (isState) levels.optInt("state_default", 50) else levels.optInt("events_default", 0)
    }

    fun canSend(userId: String, type: String, isState: Boolean) =
        membership(userId) == "join" && powerLevel(userId) >= requiredLevel(type, isState)

    /** Users with a live (non-empty, unexpired) MatrixRTC call membership, in state order. */
    fun callParticipants(now: Long = System.currentTimeMillis()): List<String> =
        state.values.filter { ev ->
            ev.type == CALL_MEMBER && ev.content.length() > 0 &&
                (!ev.content.has("expires") || ev.ts + ev.content.optLong("expires") > now)
        }.map { it.content.optString("user_id").ifEmpty { it.sender } }.distinct()
}

internal const val CALL_MEMBER = "org.matrix.msc3401.call.member"

/** A to-device message, addressed to one device of one user. */
internal class ToDevice(val toUser: String, val toDevice: String, val sender: String, val senderDevice: String, val type: String, val content: JSONObject)

internal object Homeserver {
    const val SERVER_NAME = "localhost"
    private val random = SecureRandom()

    /** False while the test has taken the server down: every request fails as unreachable. */
    @Volatile var up = true
    @Volatile var baseUrl = "http://127.0.0.1"

    val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Pair<Account, Device>>()
    val rooms = LinkedHashMap<String, HsRoom>()
    private val media = HashMap<String, ByteArray>()
    private val txns = HashMap<String, String>()
    val invites = HashMap<String, Boolean>()
    val pushers = LinkedHashMap<String, JSONObject>()
    val pushRegistry = LinkedHashMap<String, JSONObject>()
    /** The push service's VAPID key: an uncompressed P-256 point, base64url (87 characters). */
    val pushPublicKey: String by lazy {
        val key = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(java.security.spec.ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public as java.security.interfaces.ECPublicKey
        fun fixed(value: java.math.BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY))
    }
    private val delayed = HashMap<String, Triple<ScheduledFuture<*>, () -> Unit, Long>>()

    /** Called (on [events]) after every change; each one recomputes its own view. */
    val watchers = CopyOnWriteArrayList<() -> Unit>()
    val events = Executors.newSingleThreadScheduledExecutor { Thread(it, "homeserver-events").apply { isDaemon = true } }

    fun token(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).let {
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it)
    }

    /** Forgets all state and the watchers of earlier clients, and is reachable again. */
    fun reset() = synchronized(this) {
        accounts.clear(); tokens.clear(); rooms.clear(); media.clear(); txns.clear(); invites.clear()
        pushers.clear(); pushRegistry.clear(); delayed.values.forEach { it.first.cancel(false) }; delayed.clear()
        watchers.clear()
        up = true
    }

    /** Runs a request against the server state under its lock; fails like a refused connection when down. */
    fun <T> op(block: Homeserver.() -> T): T {
        if (!up) throw ClientException.Generic("error sending request: connection refused ($baseUrl)", null)
        return synchronized(this) { block() }
    }

    /** Reads what a client's local store would hold (works while the server is unreachable). */
    fun <T> cached(block: Homeserver.() -> T): T = synchronized(this) { block() }

    fun changed() = events.execute { watchers.forEach { runCatching { it() } } }

    fun fail(kind: ErrorKind, code: String, message: String): Nothing =
        throw ClientException.MatrixApi(kind, code, message, null)

    fun userId(login: String): String =
        if (login.startsWith("@")) login.lowercase() else "@${login.lowercase()}:$SERVER_NAME"

    // ---- Accounts ----
    fun register(username: String, password: String): String {
        val userId = userId(username)
        // Requires 3 to 24 characters. The Matrix spec sets no minimum and allows user IDs of up
        // to 255 bytes.
        if (!Regex("@[a-z0-9._=-]{3,24}:$SERVER_NAME").matches(userId)) {
            fail(ErrorKind.InvalidUsername, "M_INVALID_USERNAME", "Invalid username")
        }
        if (userId in accounts) fail(ErrorKind.UserInUse, "M_USER_IN_USE", "User ID already taken")
        accounts[userId] = Account(userId, password)
        return userId
    }

    fun login(login: String, password: String, deviceName: String?, deviceId: String?): Pair<Account, Device> {
        val account = accounts[userId(login)]?.takeIf { it.password == password }
            ?: fail(ErrorKind.Forbidden, "M_FORBIDDEN", "Invalid username or password")
        account.devices.remove(deviceId)?.let { tokens.remove(it.token) }
        val device = Device(deviceId ?: (1..10).map { 'A' + random.nextInt(26) }.joinToString(""),
            "syt_" + token(24), deviceName ?: "Android", verified = account.devices.isEmpty())
        account.devices[device.id] = device
        tokens[device.token] = account to device
        return account to device
    }

    fun auth(token: String?): Pair<Account, Device> =
        tokens[token] ?: fail(ErrorKind.UnknownToken(false), "M_UNKNOWN_TOKEN", "Unknown access token")

    fun logout(token: String) {
        val (account, device) = auth(token)
        account.devices.remove(device.id)
        tokens.remove(token)
    }

    fun account(userId: String): Account =
        accounts[userId] ?: fail(ErrorKind.NotFound, "M_NOT_FOUND", "Profile was not found")

    // ---- Media ----
    fun upload(bytes: ByteArray): String = "mxc://$SERVER_NAME/${token(18)}".also { media[it] = bytes.copyOf() }

    fun download(url: String): ByteArray =
        media[url]?.copyOf() ?: fail(ErrorKind.NotFound, "M_NOT_FOUND", "Media not found")

    // ---- Rooms ----
    fun room(roomId: String): HsRoom = rooms[roomId] ?: fail(ErrorKind.NotFound, "M_NOT_FOUND", "Unknown room")

    /** createRoom as the client-server API defines it: presets, initial state, invites, overrides. */
    fun createRoom(creator: String, body: JSONObject): String {
        val preset = body.optString("preset", "private_chat")
        val direct = body.optBoolean("is_direct")
        val room = HsRoom("!${token(12)}:$SERVER_NAME", direct).also { rooms[it.id] = it }
        val invite = body.optJSONArray("invite")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
        invite.forEach { account(it) }
        fun state(type: String, content: JSONObject, key: String = "") = appendUnchecked(room, type, creator, content, key)
        // The request's room_version is never read, so every room is version 11. Version 11 drops
        // the creator key from m.room.create and takes the creator from the sender, yet this
        // content still carries it.
        state("m.room.create", JSONObject().put("creator", creator).put("room_version", "11"))
        state("m.room.member", JSONObject().put("membership", "join").put("displayname", accounts[creator]?.displayName), creator)
        val users = JSONObject().put(creator, 100)
        if (preset == "trusted_private_chat") invite.forEach { users.put(it, 100) }
        val levels = JSONObject().put("users", users).put("users_default", 0).put("events_default", 0)
            .put("state_default", 50).put("invite", 0).put("kick", 50).put("ban", 50).put("redact", 50)
            .put("events", JSONObject().put("m.room.name", 50).put("m.room.power_levels", 100))
        body.optJSONObject("power_level_content_override")?.let { override ->
            override.keys().forEach { key -> levels.put(key, override.get(key)) }
        }
        state("m.room.power_levels", levels)
        // The spec's private_chat and trusted_private_chat presets also set guest_access to
        // can_join, which no preset here writes.
        state("m.room.join_rules", JSONObject().put("join_rule", if (preset == "public_chat") "public" else "invite"))
        state("m.room.history_visibility", JSONObject().put("history_visibility", "shared"))
        body.optJSONArray("initial_state")?.let { array ->
            for (index in 0 until array.length()) array.getJSONObject(index).let {
                state(it.getString("type"), it.getJSONObject("content"), it.optString("state_key"))
            }
        }
        body.optString("name").takeIf { it.isNotEmpty() }?.let { state("m.room.name", JSONObject().put("name", it)) }
        body.optString("topic").takeIf { it.isNotEmpty() }?.let { state("m.room.topic", JSONObject().put("topic", it)) }
        invite.forEach { userId ->
            state("m.room.member", JSONObject().put("membership", "invite").put("is_direct", direct)
                .put("displayname", accounts[userId]?.displayName), userId)
        }
        changed()
        return room.id
    }

    private fun appendUnchecked(room: HsRoom, type: String, sender: String, content: JSONObject, stateKey: String?, txnId: String? = null, device: String? = null): Ev {
        val ev = Ev("$" + token(18), room.id, type, sender, content, System.currentTimeMillis(), stateKey, txnId, device)
        room.events += ev
        if (stateKey != null) room.state[type to stateKey] = ev
        return ev
    }

    /** Sends an event as [sender] after the membership and power-level checks; a repeated txnId returns the first event. */
    fun send(sender: String, device: String?, roomId: String, type: String, content: JSONObject, stateKey: String? = null, txnId: String? = null): String {
        val room = room(roomId)
        val txnKey = txnId?.let { "$sender|$device|$it" }
        txnKey?.let { key -> txns[key]?.let { return it } }
        if (!room.canSend(sender, type, stateKey != null)) {
            fail(ErrorKind.Forbidden, "M_FORBIDDEN", "$sender may not send $type in $roomId")
        }
        if (type == "m.room.redaction") redact(sender, room, content.optString("redacts"))
        val ev = appendUnchecked(room, type, sender, content, stateKey, txnId, device)
        txnKey?.let { txns[it] = ev.id }
        // Sending implies having read up to the own event.
        if (stateKey == null) room.receipts[sender] = ev.id
        changed()
        return ev.id
    }

    private fun redact(sender: String, room: HsRoom, eventId: String) {
        val target = room.events.firstOrNull { it.id == eventId } ?: fail(ErrorKind.NotFound, "M_NOT_FOUND", "Unknown event")
        if (target.sender != sender && room.powerLevel(sender) < (room.stateContent("m.room.power_levels")?.optInt("redact", 50) ?: 50)) {
            fail(ErrorKind.Forbidden, "M_FORBIDDEN", "You may not redact this event")
        }
        target.redacted = true
        // Empties the whole content, unlike the spec's redaction algorithm, which keeps keys such
        // as membership or the power-level maps. The state map holds this same object, so a
        // redacted state event makes stateContent return null. For example, a redacted join leaves
        // the user with no membership at all.
        target.content = JSONObject()
    }

    fun setMembership(sender: String, roomId: String, target: String, membership: String) {
        val room = room(roomId)
        val current = room.membership(target)
        // Only a user's own leave passes. A kick (leave set by another member with enough kick
        // power) and a ban both end in M_FORBIDDEN here, though the spec allows them.
        val allowed = when (membership) {
            "join" -> sender == target && (current == "invite" || current == "join" ||
                room.stateContent("m.room.join_rules")?.optString("join_rule") == "public")
            "leave" -> sender == target && current in setOf("join", "invite")
            "invite" -> current != "join" && room.membership(sender) == "join" &&
                room.powerLevel(sender) >= (room.stateContent("m.room.power_levels")?.optInt("invite", 0) ?: 0)
            else -> false
        }
        if (!allowed) fail(ErrorKind.Forbidden, "M_FORBIDDEN", "Cannot $membership $target in $roomId")
        val content = JSONObject().put("membership", membership).put("displayname", account(target).displayName)
        if (membership == "invite") content.put("is_direct", room.isDirect)
        appendUnchecked(room, "m.room.member", sender, content, target)
        changed()
    }

    fun receipt(userId: String, roomId: String, eventId: String) {
        val room = room(roomId)
        val index = room.events.indexOfFirst { it.id == eventId }
        val current = room.events.indexOfFirst { it.id == room.receipts[userId] }
        if (index > current) {
            room.receipts[userId] = eventId
            changed()
        }
    }

    fun typing(userId: String, roomId: String, typing: Boolean) {
        val room = room(roomId)
        // The timeout is always 30 seconds, whereas the spec's typing request carries its own
        // timeout, which this function does not take.
        if (typing) room.typing[userId] = System.currentTimeMillis() + 30_000 else room.typing.remove(userId)
        changed()
        if (typing) events.schedule({ cached { room.typing.entries.removeIf { it.value <= System.currentTimeMillis() } }; changed() }, 30_100, TimeUnit.MILLISECONDS)
    }

    fun setProfile(userId: String, displayName: String?, avatarUrl: String?) {
        val account = account(userId)
        account.displayName = displayName
        account.avatarUrl = avatarUrl
        changed()
    }

    /** The user directory: every local user whose id or name contains the term. */
    fun searchUsers(term: String, limit: Int): Pair<List<Account>, Boolean> {
        val needle = term.lowercase()
        val found = accounts.values.filter {
            needle in it.userId.lowercase() || it.displayName?.lowercase()?.contains(needle) == true
        }
        return found.take(limit) to (found.size > limit)
    }

    // ---- MSC4140 delayed events (used by MatrixRTC for its leave event) ----
    fun sendDelayed(sender: String, device: String?, roomId: String, type: String, content: JSONObject, stateKey: String?, delayMs: Long): String {
        val room = room(roomId)
        if (!room.canSend(sender, type, stateKey != null)) fail(ErrorKind.Forbidden, "M_FORBIDDEN", "Not allowed")
        val id = "syd_" + token(12)
        val action = { runCatching { op { delayed.remove(id); send(sender, device, roomId, type, content, stateKey) } }; Unit }
        delayed[id] = Triple(events.schedule(action, delayMs, TimeUnit.MILLISECONDS), action, delayMs)
        return id
    }

    /** cancel, restart (the original delay again) or send now. */
    fun updateDelayed(id: String, action: String) {
        val (future, run, delayMs) = delayed.remove(id) ?: fail(ErrorKind.NotFound, "M_NOT_FOUND", "Unknown delayed event")
        future.cancel(false)
        when (action) {
            "send" -> events.execute(run)
            "restart" -> delayed[id] = Triple(events.schedule(run, delayMs, TimeUnit.MILLISECONDS), run, delayMs)
        }
    }

    /** Queues the message in the target device's inbox (every device of the user for "*"). */
    fun sendToDevice(message: ToDevice) {
        accounts[message.toUser]?.devices?.values.orEmpty().filter { message.toDevice == "*" || it.id == message.toDevice }
            .forEach { it.inbox += ToDevice(message.toUser, it.id, message.sender, message.senderDevice, message.type, message.content) }
        changed()
    }

    /** Messages in a device's inbox from position [from] on. */
    fun inbox(userId: String, deviceId: String, from: Int): List<ToDevice> =
        cached { accounts[userId]?.devices?.get(deviceId)?.inbox?.let { it.subList(minOf(from, it.size), it.size).toList() }.orEmpty() }

    fun list(vararg items: String) = JSONArray(items.toList())
}
