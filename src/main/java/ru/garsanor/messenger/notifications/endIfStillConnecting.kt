package ru.garsanor.messenger.notifications

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Requests the end of the call if, after a minute, it is still the current
 * entry and has not left the connecting phase.
 */
internal suspend fun endIfStillConnecting(
    entry: IncomingCallTelecom.Entry,
    context: Context,
    nonce: String
) {
    delay(60_000L)
    // Compared by identity, so a timer outliving a replaced call never ends the newer call.
    if (IncomingCallTelecom.current === entry &&
        entry.phase == IncomingCallTelecom.Phase.CONNECTING
    ) {
        IncomingCallTelecom.requestEnd(context, nonce, false)
    }
}
