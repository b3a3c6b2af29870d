/*
 * On disposal, cancels voice recording, stops audio playback and closes the video preview on the
 * view model, in that order.
 */
package ru.garsanor.messenger.ui.main

import androidx.compose.runtime.DisposableEffectResult

internal class ChatScreenDisposeEffect(
    private val viewModel: MessengerViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.cancelVoiceRecording()
        viewModel.stopAudioPlayback()
        viewModel.closeVideoPreview()
    }
}
