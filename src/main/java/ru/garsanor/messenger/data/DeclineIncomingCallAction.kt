/*
 * Declining runs as a chain of checks, each of which records CALL_DECLINE_SKIPPED and returns on
 * failure. First the caller's invite must still ring and be unexpired. A fresh push resolution
 * must then give back a matching ringing invite. Last, the vault session, client user, room
 * membership, encryption and call participants are checked under the repository's session mutex
 * before declineCall is sent. Expiry is tested against the wall clock at several points because
 * time passes during resolution and session restore.
 */
package ru.garsanor.messenger.data

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Membership
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.ResolvedPushNotification
import ru.garsanor.messenger.notifications.VerifiedIncomingCall

/**
 * Declines an incoming call: re-resolves the invite, validates the session and room
 * state, and sends the call decline. Every path that does not send the decline records
 * a skipped diagnostic instead.
 */
internal class DeclineIncomingCallAction(
    private val invite: VerifiedIncomingCall,
    private val repository: MatrixRepository
) {
    /** The invite is first checked without the session lock; only an invite that still
     * matches the resolved push is re-validated under the lock before the decline is sent. */
    suspend operator fun invoke() {
        // This check needs no repository work, so a stale or no-longer-ringing invite exits before
        // any network or lock.
        if (!invite.ringing || invite.expiresAtMillis <= System.currentTimeMillis()) {
            recordSkipped(repository)
            return
        }
        // The as? cast turns a non-call resolution, or null, into null, which then falls into the
        // skip below.
        val recorded =
            repository.resolvePushNotification(
                accountId = invite.accountId,
                roomId = invite.roomId,
                eventId = invite.eventId
            ) as? ResolvedPushNotification.Call
        // All five identity fields must match the invite being declined. For example, a resolved
        // invite for the same event with audioOnly flipped is discarded.
        val current = recorded?.invite
            ?.takeIf { candidate ->
                candidate.accountId == invite.accountId &&
                    candidate.roomId == invite.roomId &&
                    candidate.eventId == invite.eventId &&
                    candidate.callerId == invite.callerId &&
                    candidate.audioOnly == invite.audioOnly
            }
            ?.takeIf { it.ringing && it.expiresAtMillis > System.currentTimeMillis() }
        if (current == null) {
            recordSkipped(repository)
            return
        }

        // Everything from the vault load to the decline holds sessionMutex, so
        // restoreSessionUnlocked below runs while the lock is held.
        repository.sessionMutex.withLock {
            // The stored session must belong to the invited account.
            if (repository.vault.load()?.userId != invite.accountId ||
                invite.expiresAtMillis <= System.currentTimeMillis()
            ) {
                recordSkipped(repository)
                return@withLock
            }
            // The client is fetched only after the restore, and its user id is checked against the
            // invite separately from the vault check above.
            repository.restoreSessionUnlocked(null)
            val client = repository.requireClient()
            if (client.userId() != invite.accountId) {
                recordSkipped(repository)
                return@withLock
            }
            val room = client.getRoom(invite.roomId)
            if (room == null) {
                recordSkipped(repository)
                return@withLock
            }
            // Because use is inline, the room handle is closed on every exit from this block,
            // including each return@withLock.
            room.use {
                val roomInfo = room.roomInfo()
                if (room.membership() != Membership.JOINED) {
                    recordSkipped(repository)
                    return@withLock
                }
                // The decline goes out only if the room is encrypted and has a call that the
                // caller is in and this account is not. Expiry is checked one last time just
                // before sending.
                if (!room.isEncrypted() ||
                    !roomInfo.hasRoomCall ||
                    !roomInfo.activeRoomCallParticipants.contains(invite.callerId) ||
                    roomInfo.activeRoomCallParticipants.contains(invite.accountId) ||
                    invite.expiresAtMillis <= System.currentTimeMillis()
                ) {
                    recordSkipped(repository)
                    return@withLock
                }
                room.declineCall(invite.eventId)
                CallResolutionDiagnostics.record(
                    repository.appContext,
                    CallResolutionDiagnostics.Stage.CALL_DECLINE_SENT
                )
            }
        }
    }

    private fun recordSkipped(repository: MatrixRepository) {
        CallResolutionDiagnostics.record(repository.appContext, CallResolutionDiagnostics.Stage.CALL_DECLINE_SKIPPED)
    }
}
