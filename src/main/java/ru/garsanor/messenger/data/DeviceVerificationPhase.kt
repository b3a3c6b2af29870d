/*
 * Lists eight verification phases, declared in order from IDLE to ERROR.
 */
package ru.garsanor.messenger.data

enum class DeviceVerificationPhase {
    IDLE,
    REQUESTING,
    WAITING,
    INCOMING,
    COMPARE,
    DONE,
    CANCELED,
    ERROR,
}
