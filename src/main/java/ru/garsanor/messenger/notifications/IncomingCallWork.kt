/*
 * Enqueues WorkManager jobs for incoming calls: one that runs IncomingNotificationWorker for an
 * event, one that fires ExpireIncomingCallWorker at a stored call's deadline, and one that runs
 * DeclineIncomingCallWorker. Each job is unique work with KEEP, so a request whose name matches a
 * still-pending job is ignored. The notification and decline jobs need a connected network, retry
 * with linear 10 second backoff, and on Android 12 and later ask to run expedited, falling back to
 * ordinary work when quota runs out. Every job carries TAG, so all of them can be queried or
 * cancelled together.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

internal object IncomingCallWork {
    const val TAG = "garsanor-verified-notifications"
    private val networkConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun enqueue(
        context: Context,
        account: String,
        room: String,
        event: String,
        fromPush: Boolean,
    ) {
        // Ids rejected by the store produce no job at all, and the caller is not told.
        if (!IncomingCallStore.validIds(account, room, event)) {
            return
        }
        // Only events for the account the store reports as current get work; events for any other
        // account are dropped.
        if (IncomingCallStore.currentAccount(context) != account) {
            return
        }
        // The "received" input is the enqueue time, not the time the worker later runs.
        val request = OneTimeWorkRequestBuilder<IncomingNotificationWorker>()
            .setConstraints(networkConstraints)
            .setInputData(workDataOf(
                "account" to account, "room" to room, "event" to event,
                "push" to fromPush, "received" to System.currentTimeMillis()))
            .addTag(TAG)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) request.setExpedited(
            OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
        )
        // One unique job per event and source; a repeat keeps the queued one.
        val name = "garsanor-event-${if (fromPush) "push-" else "sync-"}" +
            IncomingCallStore.identity(account, room, event)
        WorkManager.getInstance(context).enqueueUniqueWork(
            name,
            ExistingWorkPolicy.KEEP,
            request.build(),
        )
    }

    /**
     * The delay is clamped at zero, so a call expiring 30 000 ms from now runs in 30 s, and one
     * already past its deadline runs at once; this job has no network constraint.
     */
    fun expire(context: Context, stored: StoredIncomingCall) {
        val request = OneTimeWorkRequestBuilder<ExpireIncomingCallWorker>()
            .setInputData(workDataOf("nonce" to stored.nonce))
            .setInitialDelay(
                (stored.invite.expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0),
                TimeUnit.MILLISECONDS,
            )
            .addTag(TAG)
            .build()
        // Keyed by nonce, so scheduling expiry twice for the same stored call keeps the first job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "garsanor-call-expiry-${stored.nonce}",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun decline(context: Context, stored: StoredIncomingCall) {
        val invite = stored.invite
        // The invite's fields are copied into the input data, so the worker receives them with the
        // request.
        val request = OneTimeWorkRequestBuilder<DeclineIncomingCallWorker>()
            .setConstraints(networkConstraints)
            .setInputData(workDataOf(
                "account" to invite.accountId,
                "room" to invite.roomId,
                "event" to invite.eventId,
                "expires" to invite.expiresAtMillis,
                "caller" to invite.callerId,
                "audio" to invite.audioOnly,
                "ring" to invite.ringing,
            ))
            .addTag(TAG)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) request.setExpedited(
            OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
        )
        // One decline per nonce; repeated taps while the first is pending add nothing.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "garsanor-decline-${stored.nonce}",
            ExistingWorkPolicy.KEEP,
            request.build(),
        )
    }
}
