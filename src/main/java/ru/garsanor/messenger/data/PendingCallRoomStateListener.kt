/*
 * Room state listener for a pending incoming call. Each state update records a diagnostic stage
 * and then launches the repository's pendingCallUpdated on the watch scope. The closed, armed and
 * onEnded values are handed over as received, so the repository decides what the update means.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomStateEvent
import org.matrix.rustcomponents.sdk.RoomStateEventsListener

import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.VerifiedIncomingCall

internal class PendingCallRoomStateListener(
    private val closed: AtomicBoolean,
    private val repository: MatrixRepository,
    private val active: Client,
    private val watchScope: CoroutineScope,
    private val room: Room,
    private val invite: VerifiedIncomingCall,
    private val armed: AtomicBoolean,
    private val onEnded: () -> Unit,
) : RoomStateEventsListener {
    override fun onUpdate(events: List<RoomStateEvent>) {
        // Updates are dropped after the watch is closed or once the repository holds a different
        // client object than the one this listener was created for.
        if (closed.get() || repository.client !== active) return
        CallResolutionDiagnostics.record(
            repository.appContext,
            CallResolutionDiagnostics.Stage.PENDING_CALL_STATE_UPDATED,
        )
        watchScope.launch { repository.pendingCallUpdated(room, closed, active, invite, armed, onEnded) }
    }
}
