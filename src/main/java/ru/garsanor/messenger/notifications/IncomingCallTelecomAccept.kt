/*
 * Accepts an incoming call through Telecom and hands it to the media session, returning true only
 * when every step succeeds. It checks the activity, the stored invite and the session, then has
 * Telecom register and answer the call. It starts the ringing service, waits for media to be ready
 * and consumes the invite. Last, it launches jobs that end the call on expiry or session close and
 * pass mute changes to the session.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import android.os.Build
import android.telecom.DisconnectCause
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.data.MatrixCallWidgetSession

internal suspend fun IncomingCallTelecom.acceptIncomingCall(
    context: Context,
    isActivityResumed: () -> Boolean,
    nonce: String,
    session: MatrixCallWidgetSession,
): Boolean {
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_ACCEPT_STARTED,
    )
    // This first check returns false without dismissing anything, so the stored invite is left in
    // place.
    if (!isActivityResumed()) return false
    val call = IncomingCallStore.get(context, nonce) ?: return false
    // The session is used only if it has the same account and room as the stored invite and is
    // still open.
    val session = session
        .takeIf {
            it.accountId == call.invite.accountId &&
                it.roomId == call.invite.roomId &&
                !it.closed.value
        }
        ?: return false
    // Below API 26, for a non-ringing invite, or when no notification can be shown, the invite is
    // dismissed. The result is true only if the dismissal found something.
    if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        !call.invite.ringing ||
        !IncomingCallNotifications.canShow(context, call)
    ) {
        return IncomingCallStore.dismiss(context, nonce) != null
    }
    // Only offer the call to Telecom when no call is registered yet
    if (current == null && !offer(context, call)) return false
    val entry = current ?: return false
    // This rejects an entry that belongs to another nonce or is already ending.
    if (entry.stored.nonce != nonce || entry.ending) return false

    // A timeout gives null and a thrown exception gives false. Either way ready is false, so the
    // method waits at most 6 seconds.
    val ready = withTimeoutOrNull(6_000L) {
        runCatching { entry.ready.await() }.getOrDefault(false)
    } == true
    if (!ready) return false
    val controls = entry.controls ?: return false
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_ACCEPT_READY,
    )
    // The platformAnswered flag makes a repeated accept skip answering the platform call again.
    if (!entry.platformAnswered) {
        val callType = if (call.invite.audioOnly) {
            CallAttributesCompat.CALL_TYPE_AUDIO_CALL
        } else {
            CallAttributesCompat.CALL_TYPE_VIDEO_CALL
        }
        CallResolutionDiagnostics.record(
            context,
            CallResolutionDiagnostics.Stage.TELECOM_CONTROL_ANSWER_STARTED,
        )
        if (controls.answer(callType) !is CallControlResult.Success) return false
        CallResolutionDiagnostics.record(
            context,
            CallResolutionDiagnostics.Stage.TELECOM_CONTROL_ANSWER_FINISHED,
        )
        entry.platformAnswered = true
    }
    // The activity is checked again because answering suspends, and the activity may have left the
    // foreground meanwhile.
    if (!isActivityResumed()) {
        IncomingCallStore.dismiss(context, nonce, DisconnectCause.ERROR)
        return false
    }
    // The session and CONNECTING phase are set before the service starts, so they are already in
    // place while the code waits for the service.
    entry.session = session
    entry.phase = IncomingCallTelecom.Phase.CONNECTING
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_SERVICE_REQUESTED,
    )
    IncomingCallRingingService.start(entry.context, nonce)
    val serviceReady = withTimeoutOrNull(5_000L) {
        awaitMediaServiceReady(entry)
    } == true
    if (!serviceReady) {
        end(context, nonce, DisconnectCause.ERROR)
        return false
    }
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_SERVICE_READY,
    )
    if (!isActivityResumed()) {
        IncomingCallStore.dismiss(context, nonce, DisconnectCause.ERROR)
        return false
    }
    // If the answered invite cannot be consumed, the session is detached and the call ends with
    // ERROR.
    if (IncomingCallStore.consumeAnswered(context, nonce) == null) {
        entry.session = null
        end(context, nonce, DisconnectCause.ERROR)
        return false
    }
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_INVITATION_CONSUMED,
    )
    // Once the invite is consumed, the pending watch job and its watch are no longer needed, so
    // both are released.
    entry.pendingWatchJob?.cancel()
    entry.pendingWatchJob = null
    entry.pendingWatch?.close()
    entry.pendingWatch = null
    entry.expiry?.cancel()
    // The loop checks the clock again after each delay. An invite 10,000 ms from expiry ends with
    // CANCELED after about that long, and an invite already past expiry ends at once.
    entry.expiry = scope.launch {
        while (true) {
            val remainingMs = entry.stored.invite.expiresAtMillis - System.currentTimeMillis()
            if (remainingMs <= 0) break
            delay(remainingMs)
        }
        end(context, nonce, DisconnectCause.CANCELED)
    }
    // This job suspends until closed first becomes true, then ends the call with REMOTE.
    entry.observers += scope.launch {
        session.closed.first { it }
        end(context, entry.stored.nonce, DisconnectCause.REMOTE)
    }
    // Polls every second and ends the call once the session has closed.
    entry.observers += scope.launch {
        while (isActive && !session.closed.value) {
            delay(1_000)
        }
        end(context, nonce, DisconnectCause.REMOTE)
    }
    // Each Telecom mute change is copied to the session's system microphone.
    entry.observers += scope.launch {
        controls.isMuted.collect { muted ->
            session.setSystemMicrophoneMuted(muted)
        }
    }
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_ANSWERED,
    )
    return true
}
