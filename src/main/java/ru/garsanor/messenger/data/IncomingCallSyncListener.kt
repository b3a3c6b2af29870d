/*
 * Watches sync notifications for one account and turns incoming call invites or call notifies sent
 * by other users into queued background work. Only timeline notifications are considered; for a
 * call event, a diagnostics stage is recorded first and then the work is enqueued with the
 * account, room and event ids.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.MessageLikeEventContent
import org.matrix.rustcomponents.sdk.NotificationEvent
import org.matrix.rustcomponents.sdk.NotificationItem
import org.matrix.rustcomponents.sdk.SyncNotificationListener
import org.matrix.rustcomponents.sdk.TimelineEventContent

import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.IncomingCallWork

class IncomingCallSyncListener internal constructor(
    private val accountId: String,
    private val repository: MatrixRepository,
) : SyncNotificationListener {

    override fun onNotification(notification: NotificationItem, roomId: String) {
        val timelineEvent = notification.event as? NotificationEvent.Timeline ?: return
        val event = timelineEvent.event
        // Events sent by this account's own user are ignored, so they never start incoming-call
        // work.
        if (event.senderId() == accountId) return
        val content = event.content()
        try {
            when ((content as? TimelineEventContent.MessageLike)?.content) {
                is MessageLikeEventContent.CallInvite,
                is MessageLikeEventContent.CallNotify,
                -> {
                    val eventId = event.eventId()
                    CallResolutionDiagnostics.record(
                        repository.appContext,
                        CallResolutionDiagnostics.Stage.SYNC_CANDIDATE,
                    )
                    IncomingCallWork.enqueue(
                        repository.appContext,
                        accountId,
                        roomId,
                        eventId,
                        false,
                    )
                }

                else -> Unit
            }
        } finally {
            // The content is destroyed on every path, including non-call content and an exception
            // thrown while enqueueing.
            content.destroy()
        }
    }
}
