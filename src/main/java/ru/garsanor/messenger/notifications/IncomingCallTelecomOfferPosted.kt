/*
 * Suspends until the posted entry's ready signal completes, then returns its value.
 */
package ru.garsanor.messenger.notifications

internal suspend fun IncomingCallTelecom.awaitPostedReady(
    entry: IncomingCallTelecom.Entry,
): Boolean = entry.ready.await()
