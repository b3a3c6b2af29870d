package ru.garsanor.messenger.notifications

/** Suspends until the entry's ready signal completes and returns its result. */
internal suspend fun awaitCallReady(entry: IncomingCallTelecom.Entry): Boolean =
    entry.ready.await()
