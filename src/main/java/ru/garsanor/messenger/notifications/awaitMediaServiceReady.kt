package ru.garsanor.messenger.notifications

/** Suspends until the entry's media service ready signal completes and returns its result. */
internal suspend fun awaitMediaServiceReady(entry: IncomingCallTelecom.Entry): Boolean =
    entry.mediaServiceReady.await()
