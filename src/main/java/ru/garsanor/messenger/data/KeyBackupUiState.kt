/*
 * Holds one immutable snapshot of key backup and recovery display state.
 */
package ru.garsanor.messenger.data

/**
 * The defaults start in LOADING rather than IDLE, with backupExists and error null and both state
 * strings set to UNKNOWN.
 */
data class KeyBackupUiState(
    val phase: KeyBackupPhase = KeyBackupPhase.LOADING,
    val backupExists: Boolean? = null,
    val recoveryState: String = "UNKNOWN",
    val backupState: String = "UNKNOWN",
    val progress: String = "",
    val generatedRecoveryKey: String? = null,
    val note: String = "",
    val error: String? = null,
)
