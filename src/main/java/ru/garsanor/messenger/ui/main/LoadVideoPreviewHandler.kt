/*
 * Callback that passes a message id and a video attachment to the view model so it loads that
 * video's preview.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatAttachment

internal class LoadVideoPreviewHandler(
    private val viewModel: MessengerViewModel,
) : (String, ChatAttachment) -> Unit {
    override fun invoke(messageId: String, attachment: ChatAttachment) {
        viewModel.loadVideoPreview(messageId, attachment)
    }
}
