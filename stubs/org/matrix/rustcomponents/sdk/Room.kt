// Stands in for the Matrix Rust SDK's room API (org.matrix.rustcomponents.sdk): Room, RoomInfo,
// latest event, power levels, membership, joining, state-event and typing subscriptions, declining
// a call, over the in-process homeserver in stubs/Homeserver.kt.
package org.matrix.rustcomponents.sdk

import org.json.JSONObject
import stubs.HsRoom
import uniffi.matrix_sdk_base.EncryptionState
import uniffi.ruma_events.StateEventType
import uniffi.ruma_events.stateEventTypeFromString

enum class Membership { INVITED, JOINED, LEFT }

internal fun membershipOf(value: String?): Membership = when (value) {
    "join" -> Membership.JOINED
    "invite" -> Membership.INVITED
    else -> Membership.LEFT
}

data class RoomInfo(
    val membership: Membership,
    val displayName: String?,
    /** The room's avatar, or for a direct room the other member's. */
    val avatarUrl: String?,
    /** Messages from others after the own read receipt. */
    val numUnreadMessages: ULong,
    val encryptionState: EncryptionState,
    val isDirect: Boolean,
    /** A direct room with at most two active members. */
    val isDm: Boolean,
    val joinedMembersCount: ULong,
    val activeMembersCount: ULong,
    val hasRoomCall: Boolean,
    val activeRoomCallParticipants: List<String>,
) : Disposable()

class RoomPowerLevels internal constructor(private val ownLevel: Int, private val required: (String) -> Int) : Disposable() {
    fun canOwnUserSendState(stateEvent: StateEventType): Boolean = live().let { ownLevel >= required(stateEvent.type) }
}

/** A state event that changed in the room. */
data class RoomStateEvent(val eventType: StateEventType, val stateKey: String)

fun interface RoomStateEventsListener {
    fun onUpdate(events: List<RoomStateEvent>)
}

fun interface TypingNotificationsListener {
    fun call(typingUserIds: List<String>)
}

sealed class LatestEventValue {
    object None : LatestEventValue()
    data class Remote(val timestamp: ULong, val content: TimelineItemContent) : LatestEventValue()
    /** An own event still in the send queue. */
    data class Local(val timestamp: ULong, val content: TimelineItemContent) : LatestEventValue()
    data class RemoteInvite(val timestamp: ULong) : LatestEventValue()
}

class Room internal constructor(internal val client: Client, private val roomId: String) : Disposable() {
    /** Reads the room from the local store (the synced server state). */
    internal fun <T> read(block: stubs.Homeserver.(HsRoom, String) -> T): T =
        live().let { client.local { me, _ -> block(room(roomId), me) } }

    fun id(): String = roomId

    fun membership(): Membership = read { room, me -> membershipOf(room.membership(me)) }

    suspend fun isEncrypted(): Boolean = read { room, _ -> room.stateContent("m.room.encryption") != null }

    suspend fun roomInfo(): RoomInfo = read { room, me ->
        val joined = room.members("join")
        val active = joined.size + room.members("invite").size
        val calls = room.callParticipants()
        val others = (joined + room.members("invite")).filter { it != me }
        val name = room.stateContent("m.room.name")?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: others.joinToString(", ") { accounts[it]?.displayName ?: it }.ifEmpty { "Empty Room" }
        val read = room.events.indexOfFirst { it.id == room.receipts[me] }
        RoomInfo(
            membership = membershipOf(room.membership(me)),
            displayName = name,
            avatarUrl = room.stateContent("m.room.avatar")?.optString("url")
                ?: others.singleOrNull()?.takeIf { room.isDirect }?.let { accounts[it]?.avatarUrl },
            numUnreadMessages = room.events.drop(read + 1).count { it.isItem() && it.sender != me && !it.redacted }.toULong(),
            encryptionState = if (room.stateContent("m.room.encryption") != null) EncryptionState.ENCRYPTED else EncryptionState.NOT_ENCRYPTED,
            isDirect = room.isDirect,
            isDm = room.isDirect && active <= 2,
            joinedMembersCount = joined.size.toULong(),
            activeMembersCount = active.toULong(),
            hasRoomCall = calls.isNotEmpty(),
            activeRoomCallParticipants = calls,
        )
    }

    /** Joined and invited members (the stand-in server has no bots or service members). */
    fun activeHumanMemberIds(): List<String> = read { room, _ -> room.members("join") + room.members("invite") }

    suspend fun getPowerLevels(): RoomPowerLevels = read { room, me ->
        val levels = JSONObject(room.stateContent("m.room.power_levels")?.toString() ?: "{}")
        RoomPowerLevels(room.powerLevel(me)) { type ->
            levels.optJSONObject("events")?.takeIf { it.has(type) }?.optInt(type) ?: levels.optInt("state_default", 50)
        }
    }

    /** Declines a ringing call: an MSC4310 decline referencing the call's notification event. */
    suspend fun declineCall(rtcNotificationEventId: String) {
        live()
        client.call { account, device ->
            val room = room(roomId)
            val notification = room.events.firstOrNull { it.id == rtcNotificationEventId }
                ?: fail(ErrorKind.NotFound, "M_NOT_FOUND", "Unknown call notification")
            send(account.userId, device.id, roomId, "org.matrix.msc4310.rtc.decline",
                JSONObject().put("m.relates_to", JSONObject().put("rel_type", "m.reference").put("event_id", notification.id)))
        }
    }

    /** Calls the listener with the state events of [eventType] whenever one of them changes. */
    fun subscribeToStateEvents(eventType: StateEventType, listener: RoomStateEventsListener): TaskHandle =
        subscribe(eventType.type, listener)

    /** The same for every state event type. */
    fun subscribeToStateEvents(listener: RoomStateEventsListener): TaskHandle = subscribe(null, listener)

    private fun subscribe(type: String?, listener: RoomStateEventsListener): TaskHandle {
        var last = snapshot(type)
        return watch {
            val now = runCatching { snapshot(type) }.getOrNull() ?: return@watch
            val changed = now.filter { (key, id) -> last[key] != id }.keys
            last = now
            if (changed.isNotEmpty()) listener.onUpdate(changed.map { RoomStateEvent(stateEventTypeFromString(it.first), it.second) })
        }
    }

    private fun snapshot(type: String?): Map<Pair<String, String>, String> = read { room, _ ->
        room.state.filterKeys { type == null || it.first == type }.mapValues { it.value.id }
    }

    suspend fun join() = live().let { client.call { account, _ -> setMembership(account.userId, roomId, account.userId, "join") } }

    /** Typing notice (30 s unless renewed); the app only shows others' typing, a test's other side sends it. */
    suspend fun typingNotice(isTyping: Boolean) = live().let { client.call { account, _ -> typing(account.userId, roomId, isTyping) } }

    suspend fun timeline(): Timeline {
        read { room, me -> check(room.membership(me) == "join") { "Not joined to $roomId" } }
        return Timeline(this)
    }

    /** The newest message-like event: an own unsent one first, else the newest remote one, or the invitation. */
    suspend fun latestEvent(): LatestEventValue = read { room, me ->
        if (room.membership(me) == "invite") return@read LatestEventValue.RemoteInvite(room.state.getValue("m.room.member" to me).ts.toULong())
        client.queue.echoes.lastOrNull { it.roomId == roomId }?.let { echo ->
            return@read LatestEventValue.Local(echo.ts.toULong(), itemContent(room, stubs.Ev("", roomId, echo.type, me, echo.content, echo.ts)))
        }
        room.events.lastOrNull { it.isItem() }?.let { LatestEventValue.Remote(it.ts.toULong(), itemContent(room, it)) }
            ?: LatestEventValue.None
    }

    fun subscribeToTypingNotifications(listener: TypingNotificationsListener): TaskHandle {
        var last: List<String>? = null
        val update = {
            val now = runCatching { read { room, me -> room.typing.filter { it.value > System.currentTimeMillis() && it.key != me }.keys.toList() } }.getOrNull()
            if (now != null && now != last) { last = now; listener.call(now) }
        }
        stubs.Homeserver.events.execute(update)
        return watch(update)
    }
}
