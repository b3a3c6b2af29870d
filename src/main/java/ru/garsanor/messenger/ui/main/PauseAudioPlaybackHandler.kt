/*
 * Callback that pauses audio playback for the given content id through the view model.
 */
package ru.garsanor.messenger.ui.main

internal class PauseAudioPlaybackHandler(
    private val viewModel: MessengerViewModel,
) : (String) -> Unit {
    override fun invoke(contentId: String) {
        viewModel.pauseAudioPlayback(contentId)
    }
}
