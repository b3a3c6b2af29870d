/*
 * Callback that passes a content id to the view model to cycle that audio item's playback rate.
 */
package ru.garsanor.messenger.ui.main

internal class CycleAudioPlaybackRateHandler(
    private val viewModel: MessengerViewModel,
) : (String) -> Unit {
    override fun invoke(contentId: String) {
        viewModel.cycleAudioPlaybackRate(contentId)
    }
}
