/*
 * Turns one incoming push, identified by account, room and event, into a call notification, a
 * plain message notification, nothing, or a retry. doWork checks the input and that the account is
 * still current, then resolves the event through the application's repository with an 18-second
 * limit. It checks the account again and acts on the result. For a ringing call shown through
 * telecom on Android O or later, the worker keeps running until the stored invitation changes or
 * expires. The companion map lets only one worker watch each invitation nonce, and diagnostics
 * record each stage.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.work.CoroutineWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.garsanor.messenger.GarsanorApplication

internal class IncomingNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // True only when the stored current account matches. Work that came from a push must also
        // still be accepted by that account's push instance; non-push work skips that check.
        fun current(account: String, push: Boolean): Boolean {
            if (IncomingCallStore.currentAccount(applicationContext) != account) return false
            return !push || AndroidPushNotifications.acceptsCallback(
                applicationContext,
                AndroidPushNotifications.instanceForAccount(account),
            )
        }
        fun sampleStopReason() {
            val reason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) stopReason else WorkInfo.STOP_REASON_UNKNOWN
            CallResolutionDiagnostics.recordWorkerStop(applicationContext, reason)
        }
        // Missing input ends with success rather than failure, so the work is not retried.
        val account = inputData.getString("account") ?: return Result.success()
        val room = inputData.getString("room") ?: return Result.success()
        val event = inputData.getString("event") ?: return Result.success()
        val push = inputData.getBoolean("push", true)
        if (!IncomingCallStore.validIds(account, room, event) || !current(account, push)) return Result.success()
        // Without a "received" value the age is the whole current epoch time, so the range check
        // drops it. A future timestamp gives a negative age and is dropped too.
        val age = System.currentTimeMillis() - inputData.getLong("received", 0)
        if (age !in 0L..120_000L) return Result.success()
        val resolved = try {
            // TimeoutCancellationException is a CancellationException, so it must be caught first
            // to become Retry. Any other cancellation is rethrown so the worker can stop. Every
            // other error also becomes Retry.
            withTimeout(18_000) { (applicationContext as GarsanorApplication).matrixRepository.resolvePushNotification(account, room, event) }
        } catch (timeout: TimeoutCancellationException) { CallResolutionDiagnostics.record(applicationContext, CallResolutionDiagnostics.Stage.RESOLUTION_TIMEOUT); ResolvedPushNotification.Retry } catch (cause: CancellationException) { throw cause } catch (cause: Throwable) { CallResolutionDiagnostics.record(applicationContext, CallResolutionDiagnostics.Stage.RESOLUTION_ERROR, cause); ResolvedPushNotification.Retry }
        // Resolution suspends, so the account may have changed meanwhile.
        if (!current(account, push)) return Result.success()
        when (resolved) {
            is ResolvedPushNotification.Call -> {
                val invite = resolved.invite
                // A null result means nothing new was stored. A repeated push for the same
                // invitation then reuses the stored entry, but only if identity, caller, ringing
                // and audio-only all match.
                val newlyOffered = IncomingCallStore.offer(applicationContext, invite)
                val stored = newlyOffered ?: IncomingCallStore.restore(applicationContext)?.takeIf {
                    IncomingCallStore.identity(it.invite) == IncomingCallStore.identity(invite) &&
                        it.invite.callerId == invite.callerId &&
                        it.invite.ringing == invite.ringing &&
                        it.invite.audioOnly == invite.audioOnly
                }
                val stage = when {
                    newlyOffered != null -> CallResolutionDiagnostics.Stage.INVITATION_STORED
                    stored != null -> CallResolutionDiagnostics.Stage.INVITATION_RESUMED
                    else -> CallResolutionDiagnostics.Stage.INVITATION_NOT_STORED
                }
                CallResolutionDiagnostics.record(applicationContext, stage)
                if (stored == null) return Result.success()
                IncomingCallWork.expire(applicationContext, stored)
                IncomingCallNotifications.show(applicationContext, stored)
                // Non-ringing calls, and all calls before Android O, only get the notification.
                if (!stored.invite.ringing || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Result.success()
                if (IncomingCallTelecom.display(applicationContext, stored.nonce) == null) return Result.success()
                // Another worker already watching this nonce owns the wait, so this one finishes.
                if (pendingMonitors.putIfAbsent(stored.nonce, id) != null) return Result.success()
                CallResolutionDiagnostics.record(applicationContext, CallResolutionDiagnostics.Stage.PENDING_CALL_WORK_STARTED)
                try {
                    // Wait until the stored invitation is replaced or cleared, bounded by its expiry.
                    withTimeoutOrNull((stored.invite.expiresAtMillis - System.currentTimeMillis()).coerceIn(1, 120_000)) {
                        IncomingCallStore.invitations.first { value -> value?.nonce != stored.nonce }
                    }
                    // Runs whether the flow moved on or the timeout returned null.
                    IncomingCallStore.expire(applicationContext, stored.nonce)
                } finally {
                    // Two-argument remove only clears the entry if it still holds this worker's
                    // id.
                    pendingMonitors.remove(stored.nonce, id)
                    // An inactive context here means the worker was stopped. The stop reason is
                    // sampled now and again 300 ms later on the main looper.
                    if (currentCoroutineContext().isActive.not()) {
                        CallResolutionDiagnostics.record(applicationContext, CallResolutionDiagnostics.Stage.PENDING_CALL_WORK_CANCELLED)
                        if (CallResolutionDiagnostics.enabled(applicationContext)) {
                            sampleStopReason()
                            Handler(Looper.getMainLooper()).postDelayed({ sampleStopReason() }, 300)
                        }
                    }
                    CallResolutionDiagnostics.record(applicationContext, CallResolutionDiagnostics.Stage.PENDING_CALL_WORK_FINISHED)
                }
            }
            ResolvedPushNotification.Message -> if (push) genericMessage(account, room, event)
            ResolvedPushNotification.Suppressed -> Unit
            ResolvedPushNotification.Retry -> {
                // Retries only on attempts 0 and 1 while the push is under 85 s old. For example,
                // at 90 s a push falls back to the generic message.
                if (runAttemptCount < 2 && age < 85_000) return Result.retry()
                if (push) genericMessage(account, room, event)
            }
        }
        return Result.success()
    }

    private fun genericMessage(account: String, room: String, event: String) {
        // Holds only the three ids, encoded as UTF-8 JSON for the message notification.
        val encoded = JSONObject()
            .put("account_id", account)
            .put("room_id", room)
            .put("event_id", event)
            .toString()
            .toByteArray(Charsets.UTF_8)
        AndroidPushNotifications.showMessageNotification(applicationContext, encoded)
    }

    companion object {
        /**
         * Maps invitation nonce to the id of the worker watching it; shared by all workers in the
         * process.
         */
        private val pendingMonitors = ConcurrentHashMap<String, UUID>()
    }
}
