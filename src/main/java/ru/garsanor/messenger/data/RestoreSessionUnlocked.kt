/*
 * Brings back a saved Matrix session by reading it from the vault. It either reuses the open
 * client when that client matches the stored user and device, or builds a new client, restores the
 * session into it and starts sync. The optional trace records each phase and the final outcome. It
 * returns the user ID, or null when nothing is stored. On failure, a newly built client is closed,
 * a coarse reason is logged and the error is rethrown.
 */
package ru.garsanor.messenger.data

import android.util.Log
import java.util.Locale
import java.util.concurrent.CancellationException
import org.matrix.rustcomponents.sdk.Client

internal suspend fun MatrixRepository.restoreSessionUnlocked(
    timing: SessionRestoreDiagnostics.Trace?,
): String? {
    // Advanced before each step so the log names where restore stopped. A profile mismatch is
    // therefore still logged as vault-read.
    var failedStep = "vault-read"
    var createdClient: Client? = null
    try {
        timing?.phase(SessionRestoreDiagnostics.Phase.VAULT_READ)
        val restored = vault.loadStoredSession() ?: run {
            timing?.outcome = SessionRestoreDiagnostics.Outcome.NOT_FOUND
            timing?.phase(SessionRestoreDiagnostics.Phase.RETURN_DISPATCH)
            return null
        }
        val restoredSession = restored.session

        timing?.phase(SessionRestoreDiagnostics.Phase.CLIENT_VALIDATE)
        client?.let { existingClient ->
            if (
                existingClient.userId() != restoredSession.userId ||
                existingClient.deviceId() != restoredSession.deviceId
            ) {
                error("Профиль изменился. Войди заново.")
            }
            val userId = existingClient.userId()
            timing?.outcome = SessionRestoreDiagnostics.Outcome.REUSED
            timing?.phase(SessionRestoreDiagnostics.Phase.RETURN_DISPATCH)
            return userId
        }

        failedStep = "client-build"
        timing?.phase(SessionRestoreDiagnostics.Phase.CLIENT_BUILD)
        val restoredClient = createClient(restored.storeId)
        createdClient = restoredClient
        failedStep = "sdk-restore"
        timing?.phase(SessionRestoreDiagnostics.Phase.SDK_RESTORE)
        restoredClient.restoreSession(restoredSession)

        failedStep = "sync-start"
        timing?.phase(SessionRestoreDiagnostics.Phase.SYNC_START)
        startSync(restoredClient)
        // The repository's client is assigned only after sync starts, so a failed build, restore
        // or sync never leaves a half-restored client there.
        client = restoredClient
        val userId = restoredClient.userId()
        timing?.outcome = SessionRestoreDiagnostics.Outcome.RESTORED
        timing?.phase(SessionRestoreDiagnostics.Phase.RETURN_DISPATCH)
        return userId
    } catch (throwable: Throwable) {
        try {
            createdClient?.close()
        } catch (_: Throwable) {
            // Best-effort cleanup of a partially restored client.
        }
        if (throwable !is CancellationException) {
            val lower = throwable.message.orEmpty().lowercase(Locale.ROOT)
            // The first matching substring of the lowercased message wins. For example, an error
            // mentioning M_UNKNOWN_TOKEN logs session-expired. Only the exception class and this
            // tag reach the log, never the message itself.
            val reason = when {
                "doesn't match" in lower || "mismatched" in lower -> "account-mismatch"
                "locked" in lower -> "store-locked"
                "unknown_token" in lower -> "session-expired"
                "crypto store" in lower -> "crypto-store"
                else -> "other"
            }
            Log.w(
                "GarsanorSession",
                "Restore failed at $failedStep: ${throwable::class.java.simpleName} [$reason]",
            )
        }
        throw throwable
    }
}
