/*
 * Pairs a verified incoming call invite with its nonce string.
 */
package ru.garsanor.messenger.notifications

@ConsistentCopyVisibility
internal data class StoredIncomingCall internal constructor(
    val nonce: String,
    val invite: VerifiedIncomingCall,
)
