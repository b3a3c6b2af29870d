/*
 * Turns recovery-setup progress events from the Matrix SDK into backup state held by the
 * repository. Each intermediate event publishes a progress text, and an upload-error event also
 * sets a flag shared by reference with whoever built the listener. On Done, the key is saved to
 * the vault first, then the state moves to KEY_READY with the key, cleared progress and a note
 * chosen from the save result and that flag.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.EnableRecoveryProgressListener
import kotlin.jvm.internal.Ref

internal class KeyBackupProgressListener(
    private val repository: MatrixRepository,
    private val roomKeyUploadHadErrors: Ref.BooleanRef,
    private val vault: RecoveryKeyVault,
) : EnableRecoveryProgressListener {
    override fun onUpdate(status: EnableRecoveryProgress) {
        when (status) {
            is EnableRecoveryProgress.Starting -> {
                repository.updateKeyBackupProgress("Подготовка…")
            }

            is EnableRecoveryProgress.CreatingBackup -> {
                repository.updateKeyBackupProgress("Создаём зашифрованную копию…")
            }

            is EnableRecoveryProgress.CreatingRecoveryKey -> {
                repository.updateKeyBackupProgress("Создаём recovery key…")
            }

            is EnableRecoveryProgress.BackingUp -> {
                // Counts are shown as received, e.g. 5 and 20 give "Загружено ключей: 5 из 20".
                repository.updateKeyBackupProgress("Загружено ключей: ${status.backedUpCount} из ${status.totalCount}")
            }

            is EnableRecoveryProgress.RoomKeyUploadError -> {
                // Nothing here resets the flag, so one error event before Done is enough to select
                // the warning note.
                roomKeyUploadHadErrors.element = true
                repository.updateKeyBackupProgress(
                    "Копия создана, но некоторые ключи пока не загрузились. " +
                        "Сохрани recovery key и повтори проверку позже.",
                )
            }

            is EnableRecoveryProgress.Done -> {
                // runCatching keeps a vault failure from stopping the update: the key is still
                // shown, and the failure drives the else note and the error field.
                val saved = runCatching { vault.save(status.recoveryKey) }
                // copy keeps every other field of the current state.
                repository.mutableKeyBackup.value = repository.mutableKeyBackup.value.copy(
                    phase = KeyBackupPhase.KEY_READY,
                    progress = "",
                    generatedRecoveryKey = status.recoveryKey,
                    note = when {
                        // This branch must precede the plain success check, which would otherwise
                        // match first.
                        saved.isSuccess && roomKeyUploadHadErrors.element ->
                            "Сохрани этот ключ вне телефона. Часть ключей истории не загрузилась; после сохранения проверь состояние копии ещё раз."
                        saved.isSuccess ->
                            "Сохрани этот ключ вне телефона. Без него резервную копию нельзя будет расшифровать."
                        else ->
                            "Не удалось сохранить временную копию ключа на телефоне. Скопируй его сейчас и не закрывай приложение, пока не сохранишь отдельно."
                    },
                    error = saved.exceptionOrNull()?.let(repository::toUserMessage),
                )
            }
        }
    }
}
