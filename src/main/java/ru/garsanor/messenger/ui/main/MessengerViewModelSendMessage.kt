/*
 * Sends text to a room as a reply to the target's event when replyTo is set, otherwise as plain
 * text.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.data.ChatReplyTarget

internal suspend fun MessengerViewModel.sendMessageBody(
    replyTo: ChatReplyTarget?,
    roomId: String,
    text: String,
) {
    if (replyTo == null) {
        repository.sendText(roomId, text)
    } else {
        repository.sendReply(
            roomId = roomId,
            text = text,
            replyToEventId = replyTo.eventId,
        )
    }
}
