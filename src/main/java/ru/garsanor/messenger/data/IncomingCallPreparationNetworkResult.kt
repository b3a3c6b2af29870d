package ru.garsanor.messenger.data

/** Passes the awaited network availability flag through unchanged. */
internal suspend fun incomingCallPreparationNetworkResult(
    available: Boolean,
): Boolean = available
