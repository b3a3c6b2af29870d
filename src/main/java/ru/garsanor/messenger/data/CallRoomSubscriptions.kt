/*
 * Reference-counts room subscriptions on the room list service for call code. Each acquire
 * registers an owner under a fresh token and pushes the distinct set of owned room ids to the
 * service. It returns a lease whose close removes that owner and pushes the reduced set in the
 * background. All changes to the owners and touched rooms happen under one mutex on the IO
 * dispatcher. After shutdown, acquire fails and late lease closes do nothing, and every change
 * reports counts through the diagnostic callback.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.RoomListService

class CallRoomSubscriptions(
    private val roomList: RoomListService,
    private val cleanupScope: CoroutineScope,
    private val isCurrent: () -> Boolean,
    private val diagnostic: (Phase, pending: Int, active: Int, rooms: Int) -> Unit,
) {
    enum class Kind { PENDING, ACTIVE, TIMELINE }

    enum class Phase { ACQUIRED, RELEASED, CLOSED, FAILED }

    private data class Entry(
        val roomId: String,
        val kind: Kind,
    )

    private val mutex = Mutex()
    /**
     * Keyed by identity tokens, so several owners can hold the same room and kind at once;
     * insertion order keeps the pushed room list stable.
     */
    private val owners = LinkedHashMap<Any, Entry>()

    // Rooms that may still have a subscription on the room list service.
    private val touchedRooms = LinkedHashSet<String>()
    private var closed = false

    suspend fun acquire(roomId: String, kind: Kind): AutoCloseable {
        var acquired: Lease? = null
        try {
            return withContext(Dispatchers.IO) {
                mutex.withLock {
                    check(!closed && isCurrent()) { "Профиль звонка изменился." }
                    // Once 32 rooms are touched a new room is refused, but a room that is already
                    // touched is still accepted.
                    check(owners.size < MAX_OWNERS && (touchedRooms.size < MAX_TOUCHED_ROOMS || roomId in touchedRooms)) {
                        "Не удалось освободить предыдущую подписку звонка. Повтори подключение."
                    }
                    val token = Any()
                    owners[token] = Entry(roomId, kind)
                    try {
                        applyOwners()
                        currentCoroutineContext().ensureActive()
                        check(isCurrent()) { "Профиль звонка изменился." }
                        Lease(token).also {
                            acquired = it
                            record(Phase.ACQUIRED)
                        }
                    } catch (failure: Throwable) {
                        owners.remove(token)
                        // Rolls the service back to the remaining owners even when the caller was
                        // cancelled; a failure here is dropped so the original error is rethrown.
                        withContext(NonCancellable) { runCatching { applyOwners() } }
                        record(Phase.FAILED)
                        throw failure
                    }
                }
            }
        } catch (failure: Throwable) {
            // The lease may already exist when the call fails on its way back to the caller.
            acquired?.close()
            throw failure
        }
    }

    private suspend fun applyOwners() {
        val desired = owners.values.map { it.roomId }.distinct()
        // Rooms are added before the call so they stay tracked for shutdown if it throws; only
        // after success are unwanted rooms dropped. Example: owners on A and B, releasing B sends
        // [A] and touched goes from {A, B} to {A}.
        touchedRooms += desired
        roomList.setRoomSubscriptions(desired)
        touchedRooms.retainAll(desired.toSet())
    }

    private fun record(phase: Phase) {
        // TIMELINE owners show up only in the distinct room count.
        diagnostic(
            phase,
            owners.values.count { it.kind == Kind.PENDING },
            owners.values.count { it.kind == Kind.ACTIVE },
            owners.values.map { it.roomId }.distinct().size,
        )
    }

    /**
     * Runs to completion even if the caller is cancelled, and only once. The service is closed and
     * state cleared even when removing subscriptions fails.
     */
    suspend fun shutdown(): Unit = withContext(NonCancellable + Dispatchers.IO) {
        mutex.withLock {
            if (closed) return@withContext
            closed = true
            try {
                try {
                    if (touchedRooms.isNotEmpty()) roomList.removeRoomSubscriptions(touchedRooms.toList())
                } catch (_: Throwable) {
                    record(Phase.FAILED)
                }
            } finally {
                owners.clear()
                touchedRooms.clear()
                roomList.close()
                record(Phase.CLOSED)
            }
        }
    }

    private inner class Lease(private val token: Any) : AutoCloseable {
        private val released = AtomicBoolean(false)
        override fun close() {
            // Only the first close schedules removal; repeated closes return at once.
            if (!released.compareAndSet(false, true)) return
            cleanupScope.launch(Dispatchers.IO) {
                withContext(NonCancellable) {
                    mutex.withLock {
                        // Nothing to do if shutdown already cleared the owners or this token was
                        // removed by a failed acquire.
                        if (closed || owners.remove(token) == null) return@withContext
                        try {
                            applyOwners()
                            record(Phase.RELEASED)
                        } catch (_: Throwable) {
                            record(Phase.FAILED)
                        }
                    }
                }
            }
        }
    }

    private companion object {
        const val MAX_OWNERS = 16
        const val MAX_TOUCHED_ROOMS = 32
    }
}
