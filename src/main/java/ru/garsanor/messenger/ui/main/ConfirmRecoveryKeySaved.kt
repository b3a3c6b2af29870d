/*
 * Hands off confirming that the recovery key was saved to the repository.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.MatrixRepository

internal suspend fun confirmRecoveryKeySaved(repository: MatrixRepository) {
    repository.confirmRecoveryKeySaved()
}
