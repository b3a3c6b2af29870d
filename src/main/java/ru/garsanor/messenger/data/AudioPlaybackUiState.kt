/*
 * Immutable UI snapshot of audio playback for one message; the defaults describe an idle player at
 * normal speed.
 */
package ru.garsanor.messenger.data

data class AudioPlaybackUiState(
    val messageId: String? = null,
    val isPreparing: Boolean = false,
    val isPlaying: Boolean = false,
    val error: String? = null,
    val positionMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val seekTargetMillis: Long? = null,
    val playbackRate: Float = 1f,
)
