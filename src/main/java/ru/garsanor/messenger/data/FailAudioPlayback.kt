/*
 * Ignores failures from a stale generation; otherwise it releases the player and publishes the
 * error alone.
 */
package ru.garsanor.messenger.data

internal fun MatrixRepository.failAudioPlayback(generation: Long, error: Throwable) {
    if (generation != audioPlaybackGeneration) return
    releaseAudioPlayer()
    mutableAudioPlayback.value = AudioPlaybackUiState(error = error.toUserMessage())
}
