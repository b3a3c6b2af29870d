/*
 * Callback that starts audio playback of an attachment under a content id by handing both to the
 * view model.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatAttachment

internal class PlayAudioPlaybackHandler(
    private val viewModel: MessengerViewModel,
) : (String, ChatAttachment) -> Unit {
    override fun invoke(contentId: String, attachment: ChatAttachment) {
        viewModel.playAudioPlayback(contentId, attachment)
    }
}
