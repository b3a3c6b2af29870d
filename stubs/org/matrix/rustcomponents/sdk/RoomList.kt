// Stands in for the Matrix Rust SDK's room list API (org.matrix.rustcomponents.sdk): the room list
// service with room subscriptions, the all-rooms list with its loading state, and filtered entries
// (newest activity first) sent to listeners as diffs, over the in-process homeserver.
package org.matrix.rustcomponents.sdk

import java.util.concurrent.CopyOnWriteArrayList
import stubs.Homeserver

sealed class RoomListLoadingState {
    object NotLoaded : RoomListLoadingState()
    data class Loaded(val maximumNumberOfRooms: UInt?) : RoomListLoadingState()
}

fun interface RoomListLoadingStateListener {
    fun onUpdate(state: RoomListLoadingState)
}

class RoomListLoadingStateResult internal constructor(val state: RoomListLoadingState, val stateStream: TaskHandle)

sealed class RoomListEntriesUpdate {
    data class Append(val values: List<Room>) : RoomListEntriesUpdate()
    object Clear : RoomListEntriesUpdate()
    data class PushFront(val value: Room) : RoomListEntriesUpdate()
    data class PushBack(val value: Room) : RoomListEntriesUpdate()
    object PopFront : RoomListEntriesUpdate()
    object PopBack : RoomListEntriesUpdate()
    data class Insert(val index: UInt, val value: Room) : RoomListEntriesUpdate()
    data class Set(val index: UInt, val value: Room) : RoomListEntriesUpdate()
    data class Remove(val index: UInt) : RoomListEntriesUpdate()
    data class Truncate(val length: UInt) : RoomListEntriesUpdate()
    data class Reset(val values: List<Room>) : RoomListEntriesUpdate()
}

fun interface RoomListEntriesListener {
    fun onUpdate(roomEntriesUpdate: List<RoomListEntriesUpdate>)
}

sealed class RoomListEntriesDynamicFilterKind {
    /** Joined and invited rooms. */
    object NonLeft : RoomListEntriesDynamicFilterKind()
}

/** The room list side of sync: which rooms are kept subscribed (fully synced) beside the list. */
class RoomListService internal constructor(private val client: Client, private val sync: SyncService) : AutoCloseable {
    private val subscribed = LinkedHashSet<String>()

    fun allRooms(): RoomList = RoomList(client, sync)

    fun setRoomSubscriptions(roomIds: List<String>) {
        client.local { me, _ -> roomIds.forEach { check(rooms[it]?.membership(me) != null) { "Unknown room $it" } } }
        synchronized(subscribed) { subscribed.clear(); subscribed += roomIds }
    }

    fun removeRoomSubscriptions(roomIds: List<String>) {
        synchronized(subscribed) { subscribed -= roomIds.toSet() }
    }

    override fun close() {
        synchronized(subscribed) { subscribed.clear() }
    }
}

class RoomList internal constructor(private val client: Client, private val sync: SyncService) {
    private fun state(): RoomListLoadingState =
        if (sync.synced) RoomListLoadingState.Loaded(client.local { me, _ -> rooms.values.count { it.membership(me) != null }.toUInt() })
        else RoomListLoadingState.NotLoaded

    /** The current loading state, and a stream of its changes. */
    fun loadingState(listener: RoomListLoadingStateListener): RoomListLoadingStateResult {
        val initial = state()
        var last = initial
        return RoomListLoadingStateResult(initial, watch {
            val now = runCatching { state() }.getOrNull() ?: return@watch
            if (now != last) { last = now; listener.onUpdate(now) }
        })
    }

    fun entriesWithDynamicAdapters(pageSize: UInt, listener: RoomListEntriesListener): RoomListEntriesWithDynamicAdaptersResult =
        RoomListEntriesWithDynamicAdaptersResult(client, pageSize.toInt(), listener)
}

/**
 * The rooms that pass the filter, newest activity first, at most one page. Nothing is sent until a
 * filter is set; then a Reset, and on each change a Reset when the order changed, else a Set for
 * every room whose summary changed.
 */
class RoomListEntriesWithDynamicAdaptersResult internal constructor(
    private val client: Client,
    private val pageSize: Int,
    private val listener: RoomListEntriesListener,
) {
    private var filter: RoomListEntriesDynamicFilterKind? = null
    private var shown: List<Pair<String, Int>> = emptyList()
    private val handle = watch { refresh() }
    private val controller = RoomListDynamicEntriesController { kind ->
        filter = kind
        shown = emptyList()
        Homeserver.events.execute { refresh(force = true) }
    }

    fun controller() = controller

    fun entriesStream(): TaskHandle = handle

    /** Each room with a summary version (its events and receipts) so that changes show as Set. */
    private fun refresh(force: Boolean = false) {
        filter ?: return
        val next = runCatching {
            client.local { me, _ ->
                rooms.values.filter { it.membership(me) in setOf("join", "invite") }
                    .sortedByDescending { room -> room.events.lastOrNull { it.isItem() || it.stateKey == me }?.ts ?: 0L }
                    .take(pageSize)
                    .map { it.id to (it.events.size * 31 + it.receipts.hashCode()) }
            }
        }.getOrElse { return }
        val updates = when {
            force || next.map { it.first } != shown.map { it.first } ->
                listOf(RoomListEntriesUpdate.Reset(next.map { Room(client, it.first) }))
            else -> next.indices.filter { next[it] != shown[it] }.map { RoomListEntriesUpdate.Set(it.toUInt(), Room(client, next[it].first)) }
        }
        shown = next
        if (updates.isNotEmpty()) listener.onUpdate(updates)
    }
}

class RoomListDynamicEntriesController internal constructor(private val apply: (RoomListEntriesDynamicFilterKind) -> Unit) {
    fun setFilter(kind: RoomListEntriesDynamicFilterKind): Boolean {
        apply(kind)
        return true
    }
}
