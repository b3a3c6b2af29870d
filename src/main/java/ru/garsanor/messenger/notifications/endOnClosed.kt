package ru.garsanor.messenger.notifications

import android.content.Context
import android.telecom.DisconnectCause
import kotlinx.coroutines.flow.first
import ru.garsanor.messenger.data.MatrixCallWidgetSession

/** Ends the call once the widget session reports it closed. */
internal suspend fun endOnClosed(
    session: MatrixCallWidgetSession,
    context: Context,
    nonce: String
) {
    // Suspends until a true value arrives; earlier false values are skipped.
    session.closed.first { it }
    IncomingCallTelecom.end(
        context,
        nonce,
        DisconnectCause.LOCAL
    )
}
