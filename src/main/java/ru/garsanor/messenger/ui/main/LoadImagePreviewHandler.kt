/*
 * Callback that passes a message id and an image attachment to the view model so it loads that
 * image's preview.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatAttachment

internal class LoadImagePreviewHandler(
    private val viewModel: MessengerViewModel,
) : (String, ChatAttachment) -> Unit {
    override fun invoke(messageId: String, attachment: ChatAttachment) {
        viewModel.loadImagePreview(messageId, attachment)
    }
}
