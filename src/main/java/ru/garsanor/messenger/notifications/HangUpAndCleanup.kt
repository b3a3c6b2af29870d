/*
 * Tears down a call entry by completing both readiness signals with false. If there is no session
 * or it is already closed, it goes straight to cleanup; otherwise it requests a hangup and closes
 * the session by force on timeout. Cleanup runs on every path.
 */
package ru.garsanor.messenger.notifications

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.notifications.IncomingCallTelecom.Entry

/**
 * Завершает открытый сеанс записи, ждёт его закрытия не дольше 6,5 с
 * и затем очищает запись.
 */
internal suspend fun hangUpAndCleanup(entry: Entry) {
    entry.ready.complete(false)
    entry.mediaServiceReady.complete(false)
    val session = entry.session?.takeIf { !it.closed.value }
    if (session == null) {
        IncomingCallTelecom.cleanup(entry)
        return
    }
    session.requestHangup()
    val closed = withTimeoutOrNull(6_500L) { session.closed.first { it } }
    if (closed == null) {
        session.close()
    }
    IncomingCallTelecom.cleanup(entry)
}
