/*
 * Plays a staged audio file for one message under a generation token, and every callback discards
 * its work once the repository's generation no longer matches. The player and file are recorded on
 * the repository before asynchronous preparation. Once prepared, the preferred speed is applied,
 * playback starts, the UI state is published and progress tracking begins. Completion, errors and
 * seek completion act only while both the generation and the current player still match.
 */
package ru.garsanor.messenger.data

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.flow.update

internal fun MatrixRepository.startAudioPlayback(
    generation: Long,
    stagedFile: File,
    messageId: String,
) {
    if (generation != audioPlaybackGeneration) {
        stagedFile.delete()
        return
    }

    val player = MediaPlayer()
    audioPlayer = player
    audioPlaybackFile = stagedFile

    player.setOnPreparedListener { preparedPlayer ->
        if (generation != audioPlaybackGeneration || audioPlayer !== preparedPlayer) {
            preparedPlayer.release()
            stagedFile.delete()
            return@setOnPreparedListener
        }
        runCatching {
            preparedPlayer.setPlaybackParams(preparedPlayer.playbackParams.setSpeed(preferredAudioPlaybackRate))
            preparedPlayer.start()
            mutableAudioPlayback.value = AudioPlaybackUiState(
                messageId = messageId,
                isPlaying = true,
                durationMillis = preparedPlayer.duration.toLong().coerceAtLeast(0),
                playbackRate = preferredAudioPlaybackRate,
            )
            trackAudioProgress(messageId, generation, preparedPlayer)
        }.onFailure { error ->
            preferredAudioPlaybackRate = 1.0f
            mutableAudioPlayback.value = AudioPlaybackUiState(error = error.toUserMessage())
            releaseAudioPlayer()
        }
    }
    player.setOnCompletionListener { completedPlayer ->
        if (generation == audioPlaybackGeneration && audioPlayer === completedPlayer) {
            releaseAudioPlayer()
            mutableAudioPlayback.value = AudioPlaybackUiState(
                playbackRate = preferredAudioPlaybackRate,
            )
        }
    }
    player.setOnErrorListener { failedPlayer, _, _ ->
        if (generation == audioPlaybackGeneration && audioPlayer === failedPlayer) {
            releaseAudioPlayer()
            mutableAudioPlayback.value = AudioPlaybackUiState(
                error = "Не удалось воспроизвести это аудио.",
            )
        }
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        true
    }
    player.setOnSeekCompleteListener { seekPlayer ->
        if (generation == audioPlaybackGeneration && audioPlayer === seekPlayer) {
            runCatching {
                mutableAudioPlayback.update { current ->
                    current.copy(
                        positionMillis = seekPlayer.currentPosition.toLong()
                            .coerceIn(0, current.durationMillis),
                        seekTargetMillis = null,
                    )
                }
            }.onFailure { error ->
                releaseAudioPlayer()
                mutableAudioPlayback.value = AudioPlaybackUiState(error = error.toUserMessage())
            }
        }
    }
    player.setDataSource(stagedFile.absolutePath)
    player.prepareAsync()
}
