/*
 * Lists seven key backup phases, declared in order from IDLE to ERROR.
 */
package ru.garsanor.messenger.data

enum class KeyBackupPhase {
    IDLE,
    LOADING,
    CREATING,
    KEY_READY,
    RESTORING,
    COMPLETE,
    ERROR,
}
