/*
 * Suspends until the existing entry's ready signal completes, then returns its value.
 */
package ru.garsanor.messenger.notifications

internal suspend fun IncomingCallTelecom.awaitExistingReady(
    existing: IncomingCallTelecom.Entry,
): Boolean = existing.ready.await()
