/*
 * Restores end-to-end encryption secrets from the server key backup using a recovery key,
 * publishing each phase through mutableKeyBackup so observers can show progress. The input and
 * server checks throw before any state change. Once RESTORING is published, any failure switches
 * the state to ERROR and is rethrown.
 */
package ru.garsanor.messenger.data

internal suspend fun MatrixRepository.restoreKeyBackup(recoveryKey: String) {
    val normalizedKey = recoveryKey.trim()
    // Surrounding whitespace is dropped, so a pasted key with a trailing newline still works. A
    // blank key fails with IllegalArgumentException.
    require(normalizedKey.isNotEmpty()) { "Введи recovery key" }

    val client = requireClient()
    val encryption = client.encryption()

    if (!encryption.backupExistsOnServer()) {
        throw IllegalArgumentException("На этом homeserver не найдена резервная копия ключей")
    }

    mutableKeyBackup.value = mutableKeyBackup.value.copy(
        phase = KeyBackupPhase.RESTORING,
        progress = "Проверяем ключ и восстанавливаем секреты…",
        note = "",
        error = null,
    )

    try {
        encryption.recover(normalizedKey)
        // Waits for the SDK's follow-up crypto work so the recovery and backup states read next
        // reflect the recovery.
        encryption.waitForE2eeInitializationTasks()
        mutableKeyBackup.value = mutableKeyBackup.value.copy(
            phase = KeyBackupPhase.COMPLETE,
            recoveryState = encryption.recoveryState().toDisplayName(),
            backupState = encryption.backupState().toDisplayName(),
            progress = "",
            note = "Секреты восстановлены. Matrix SDK продолжит синхронизацию ключей истории.",
            error = null,
        )
    } catch (throwable: Throwable) {
        mutableKeyBackup.value = mutableKeyBackup.value.copy(
            phase = KeyBackupPhase.ERROR,
            progress = "",
            error = toUserMessage(throwable),
        )
        // Rethrown after the UI state is set, so the caller also sees the failure, cancellation
        // included.
        throw throwable
    }
}
