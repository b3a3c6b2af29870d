/*
 * Ends an entry once: later calls return early. It cancels expiry and hangs up an open session.
 * Then it disconnects the controls, or completes ready with false.
 */
package ru.garsanor.messenger.notifications

internal suspend fun IncomingCallTelecom.end(
    entry: IncomingCallTelecom.Entry,
    cause: Int,
) {
    if (entry.ending) return
    entry.ending = true
    entry.phase = IncomingCallTelecom.Phase.ENDING
    entry.expiry?.cancel()
    entry.session?.takeUnless { it.closed.value }?.requestHangup()
    if (entry.controls != null) {
        disconnect(entry, cause)
    } else {
        entry.ready.complete(false)
    }
}
