package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixRepository

/**
 * Only delegates; any exception from the repository reaches the caller.
 */
private suspend fun confirmRecoveryKeySaved(repository: MatrixRepository) {
    repository.confirmRecoveryKeySaved()
}
