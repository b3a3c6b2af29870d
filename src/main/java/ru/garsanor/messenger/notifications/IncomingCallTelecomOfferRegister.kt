/*
 * Registers the entry by passing it directly to register, with nothing else done.
 */
package ru.garsanor.messenger.notifications

internal suspend fun IncomingCallTelecom.registerEntry(entry: IncomingCallTelecom.Entry) {
    register(entry)
}
