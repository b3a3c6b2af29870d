/*
 * Typing user ids are published to repository.mutableTyping, tagged with the room, only while this
 * listener's generation and room still match the active timeline.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.TypingNotificationsListener

class TypingUpdateListener(
    private val generation: Long,
    private val repository: MatrixRepository,
    private val roomId: String
) : TypingNotificationsListener {
    override fun call(typingUserIds: List<String>) {
        if (generation != repository.timelineGeneration || repository.activeTimelineRoomId != roomId) return
        repository.mutableTyping.value = ChatTypingState(roomId, typingUserIds)
    }
}
