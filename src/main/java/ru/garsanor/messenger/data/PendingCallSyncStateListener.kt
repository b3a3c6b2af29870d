/*
 * Sync service observer for a pending incoming call. On each state change, it stores whether sync
 * is offline in the shared flag and then asks the repository whether to schedule a sync retry. It
 * passes the same arguments that pendingCallSyncRetry passes to that call.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.SyncServiceStateObserver

import ru.garsanor.messenger.notifications.VerifiedIncomingCall

internal class PendingCallSyncStateListener(
    private val syncOffline: AtomicBoolean,
    private val syncRetryPending: AtomicBoolean,
    private val watchScope: CoroutineScope,
    private val closed: AtomicBoolean,
    private val repository: MatrixRepository,
    private val active: Client,
    private val invite: VerifiedIncomingCall,
    private val pendingNetwork: AtomicReference<PendingCallNetworkMonitor?>,
    private val syncRetries: AtomicInteger,
    private val sync: SyncService,
) : SyncServiceStateObserver {
    override fun onUpdate(state: SyncServiceState) {
        // Every state other than OFFLINE, not only a running one, sets the flag back to false.
        syncOffline.set(state == SyncServiceState.OFFLINE)
        with(repository) {
            watchPendingIncomingCallRequestSyncRetry(
                syncRetryPending, watchScope, closed, repository, active, syncOffline, invite,
                pendingNetwork, syncRetries, sync,
            )
        }
    }
}
