/*
 * Callback that asks the view model to move an audio item's playback to the given position.
 */
package ru.garsanor.messenger.ui.main

internal class SeekAudioPlaybackHandler(
    private val viewModel: MessengerViewModel,
) : (String, Long) -> Unit {
    override fun invoke(contentId: String, position: Long) {
        viewModel.seekAudioPlayback(contentId, position)
    }
}
