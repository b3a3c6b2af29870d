/*
 * Waits in a loop for a room to become usable, checking every 150 ms, and gives up as soon as the
 * caller's client or generation goes stale.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership

import uniffi.matrix_sdk_base.EncryptionState

// Polls until the room is joined and encrypted; errors other than cancellation count as "not yet".
internal suspend fun MatrixRepository.isChannelAvailable(
    activeClient: Client,
    generation: Long,
    roomId: String,
): Boolean {
    while (true) {
        // This check runs on every pass, so an account switch during the delay ends the wait.
        if (client !== activeClient || generation != roomInfoGeneration) {
            throw IllegalStateException("Аккаунт изменился.")
        }

        val available = try {
            // use closes the room handle after the read; a missing room gives null, which == true
            // turns into false.
            activeClient.getRoom(roomId)?.use { room ->
                room.membership() == Membership.JOINED &&
                    room.roomInfo().encryptionState == EncryptionState.ENCRYPTED
            } == true
        } catch (e: CancellationException) {
            // Rethrown so the Throwable catch below doesn't swallow cancellation.
            throw e
        } catch (e: Throwable) {
            false
        }

        if (available) return true

        delay(150)
    }
}
