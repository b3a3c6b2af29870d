/*
 * Runs one delayed sync restart for a pending incoming call and then requests the next round.
 * After a one-second wait, it restarts the sync service only if the repository allows a retry and
 * the shared counter stays within three attempts.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncService

import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.VerifiedIncomingCall

internal suspend fun MatrixRepository.pendingCallSyncRetry(
    syncRetries: AtomicInteger,
    repository: MatrixRepository,
    sync: SyncService,
    closed: AtomicBoolean,
    syncRetryPending: AtomicBoolean,
    active: Client,
    syncOffline: AtomicBoolean,
    invite: VerifiedIncomingCall,
    pendingNetwork: AtomicReference<PendingCallNetworkMonitor?>,
    watchScope: CoroutineScope
) {
    try {
        delay(1_000)
        // Because of &&, the counter grows only when the allow check passes; the fourth allowed
        // attempt pushes it to 4 and is skipped.
        if (watchPendingIncomingCallRetryAllowed(
                closed, repository, active, syncOffline, invite, pendingNetwork, syncRetries
            ) && syncRetries.incrementAndGet() <= 3
        ) {
            CallResolutionDiagnostics.record(
                repository.appContext,
                CallResolutionDiagnostics.Stage.PENDING_CALL_SYNC_RETRY,
            )
            sync.start()
        }
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine stops; other errors are recorded only while
        // the watch is still open.
        if (throwable is CancellationException) throw throwable
        if (!closed.get()) {
            CallResolutionDiagnostics.record(
                repository.appContext,
                CallResolutionDiagnostics.Stage.PENDING_CALL_WATCH_ERROR,
                throwable,
            )
        }
    } finally {
        // This runs in finally, so a skipped, failed or cancelled attempt still clears the flag
        // before the next retry is requested.
        syncRetryPending.set(false)
        watchPendingIncomingCallRequestSyncRetry(
            syncRetryPending, watchScope, closed, repository, active, syncOffline, invite,
            pendingNetwork, syncRetries, sync,
        )
    }
}
