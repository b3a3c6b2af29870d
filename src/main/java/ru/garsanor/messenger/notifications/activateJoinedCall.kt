package ru.garsanor.messenger.notifications

import android.content.Context
import kotlinx.coroutines.flow.first
import ru.garsanor.messenger.data.MatrixCallWidgetSession

/**
 * Waits until the widget session reports it joined, then marks the entry active
 * unless it was replaced or is ending meanwhile.
 */
internal suspend fun activateJoinedCall(
    session: MatrixCallWidgetSession,
    entry: IncomingCallTelecom.Entry,
    context: Context
) {
    session.joined.first { it }
    // The join can arrive after the call was replaced or began ending; activating it then would
    // revive it.
    if (IncomingCallTelecom.current !== entry || entry.ending) return
    entry.phase = IncomingCallTelecom.Phase.ACTIVE
    // Stop the pending expiry so it cannot act on an active call.
    entry.expiry?.cancel()
    IncomingCallTelecom.postCallNotification(entry)
    CallResolutionDiagnostics.record(
        context,
        CallResolutionDiagnostics.Stage.TELECOM_MEDIA_JOINED
    )
}
