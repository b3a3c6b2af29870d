/*
 * Holds a verified call invite's account, room, event, caller, expiry time and media flags.
 */
package ru.garsanor.messenger.notifications

/**
 * This makes copy() internal, matching the constructor.
 */
@ConsistentCopyVisibility
internal data class VerifiedIncomingCall internal constructor(
    val accountId: String,
    val roomId: String,
    val eventId: String,
    val callerId: String,
    val expiresAtMillis: Long,
    val audioOnly: Boolean,
    val ringing: Boolean,
)
