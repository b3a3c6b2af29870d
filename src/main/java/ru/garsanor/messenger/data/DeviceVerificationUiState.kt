/*
 * Holds one immutable snapshot of a device verification flow's display state.
 */
package ru.garsanor.messenger.data

/**
 * Every field has a default, so a bare constructor call gives IDLE with empty strings and no
 * symbols.
 */
data class DeviceVerificationUiState(
    val phase: DeviceVerificationPhase = DeviceVerificationPhase.IDLE,
    val note: String = "",
    val symbols: List<String> = emptyList(),
    val sender: String = "",
    val device: String = "",
    val flowId: String = "",
)
