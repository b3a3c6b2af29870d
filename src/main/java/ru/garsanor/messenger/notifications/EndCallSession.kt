/*
 * Ends an incoming call entry: with no session it dismisses the stored call and declines it only
 * when the user refused; otherwise it marks the entry ENDING, asks for a user or plain hangup, and
 * finally ends the telecom call as a local disconnect.
 */
package ru.garsanor.messenger.notifications

import android.content.Context
import android.telecom.DisconnectCause
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.notifications.IncomingCallTelecom.Entry
import ru.garsanor.messenger.notifications.IncomingCallTelecom.Phase

internal suspend fun endCallSession(entry: Entry, context: Context, nonce: String, userInitiated: Boolean) {
    val session = entry.session
    if (session == null) {
        // Сеанса нет: снимаем сохранённый звонок и при отказе пользователя отклоняем его.
        val call = IncomingCallStore.dismiss(context, nonce)
        if (userInitiated && call != null) IncomingCallWork.decline(context, call)
        return
    }
    entry.phase = Phase.ENDING
    if (userInitiated) session.requestUserHangup() else session.requestHangup()
    // Suspends until closed emits true; a null result means 6.5 s passed first, so the session is
    // then closed by force.
    val closed = withTimeoutOrNull(6_500L) { session.closed.first { it } }
    if (closed == null) {
        // Сеанс не закрылся сам за отведённое время.
        session.close()
    }
    IncomingCallTelecom.end(context, nonce, DisconnectCause.LOCAL)
}
