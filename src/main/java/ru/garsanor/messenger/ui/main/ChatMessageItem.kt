/*
 * Renders one row of a chat lazy list: it reads the message at the given index and shows either a
 * call history card or a message bubble. The class is itself a composable function of the item
 * scope and index, so an instance can be passed where item content is expected. Per-row flags come
 * from the message and from the shared MessengerUiState, such as the active room's type and the
 * preview maps. User actions are wrapped in small handler objects, remembered per row, that route
 * to the view model or to the screen's shared states for reply, edit, delete and pending
 * attachment.
 */
package ru.garsanor.messenger.ui.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.garsanor.messenger.data.ChatAttachment
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatReplyTarget

// Lazy list item content: a call history card for call events, a message bubble otherwise.
class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val state: MessengerUiState,
    private val roomTypeKnown: Boolean,
    private val viewModel: MessengerViewModel,
    private val attachmentSaver: ManagedActivityResultLauncher<String, Uri?>,
    private val replyTo: MutableState<ChatReplyTarget?>,
    private val editingTarget: MutableState<ChatMessage?>,
    private val editDraft: MutableState<String>,
    private val pendingDelete: MutableState<ChatMessage?>,
    private val title: String,
    private val pendingAttachment: MutableState<ChatAttachment?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws; the scope parameter is not read.
        val message = items[index]
        // Each branch is its own group, so a row that switches between a call card and a
        // bubble replaces its content instead of reusing the other branch's slots.
        if (message.call != null) {
            // A null active room counts as a group room, because null != true.
            val groupRoom = state.activeRoom?.direct != true
            // Calling back is offered only in a known direct room that is not a channel or pending
            // invite, and only while nothing else is busy: no active call, voice recording or
            // message send.
            val callStartEnabled =
                roomTypeKnown &&
                    state.activeRoom?.direct == true &&
                    state.activeRoom?.channel != true &&
                    state.activeRoom?.invited != true &&
                    !state.busy &&
                    state.callSession == null &&
                    !state.recordingVoice &&
                    !state.sendingMessage
            // Each remember block rebuilds its callback only on first composition or when a
            // captured input changes. Otherwise the stored handler is reused, so the child
            // receives the same instance across recompositions.
            val onCallAgainClick = remember(viewModel) { StartCallAction(viewModel) }
            CallHistoryCard(
                message,
                groupRoom,
                callStartEnabled,
                onCallAgainClick,
            )
        } else {
            val id = message.id
            val decryptionIssue = message.decryptionIssue
            val body = message.body
            val sender = message.senderDisplayName
            // Avatars show only outside direct rooms and channels, so a null active room still
            // shows them.
            val showAvatars =
                !(state.activeRoom?.direct == true || state.activeRoom?.channel == true)
            val showSenderNamesInBubble = state.activeRoom?.channel == true
            // Read receipts appear only on an own message whose id matches the last entry of
            // state.messages, which is not necessarily the last entry of items.
            val canReadReceipts = message.mine && message.id == state.messages.lastOrNull()?.id
            val roomAvatar = state.activeRoom?.avatar
            val mine = message.mine
            val timestampMillis = message.timestampMillis
            val sent = message.sent
            val sendFailed = message.sendFailed
            val canRetrySend = message.canRetrySend
            val readByOtherCount = message.readByOtherCount
            val edited = message.edited
            // Both must hold: a foreign message with canEdit set still gets no edit option.
            val canEditOwn = message.canEdit && message.mine
            val reactions = message.reactions
            val replyContext = message.replyContext
            // Replies target the event id, not the local message id passed as the first bubble
            // argument.
            val replyTargetEventId = message.eventId
            val canReply = message.canReply
            val attachment = message.attachment
            val audioPlaybackState = state.audioPlayback
            // Image previews and their loading ids are looked up by message id, not event id.
            val imagePreviewBitmap = state.imagePreviews[message.id]
            val imagePreviewLoading =
                state.imagePreviewLoadingIds.contains(message.id)
            val videoPreviewLoading =
                state.videoPreviewLoadingMessageId == message.id
            // This flag is shared by every bubble: if any message's video preview is loading or a
            // preview path is set, it is true here too, even when the loading id belongs to
            // another message.
            val videoPreviewPlayingInChat =
                state.videoPreviewLoadingMessageId != null ||
                    state.videoPreviewPath != null

            val onPlayAudio = remember(viewModel) { PlayAudioPlaybackHandler(viewModel) }
            val onPauseAudio = remember(viewModel) { PauseAudioPlaybackHandler(viewModel) }
            val onSeekAudio = remember(viewModel) { SeekAudioPlaybackHandler(viewModel) }
            val onCycleAudioRate = remember(viewModel) { CycleAudioPlaybackRateHandler(viewModel) }
            val onLoadImagePreview = remember(viewModel) { LoadImagePreviewHandler(viewModel) }
            val onLoadVideoPreview = remember(viewModel) { LoadVideoPreviewHandler(viewModel) }

            // Only attachmentSaver is a key, so the handler keeps the pendingAttachment state it
            // captured first.
            val onSaveAttachment = remember(attachmentSaver) {
                SaveAttachmentHandler(attachmentSaver, pendingAttachment)
            }

            // The reaction callback captures the message, so a different message forces
            // a rebuild.
            val onToggleReaction = remember(viewModel, message) { ToggleReactionHandler(viewModel, message) }

            // Rebuilt when either the shared reply state or the row's message changes.
            val onReply = remember(replyTo, message) { ReplyToMessageAction(message, replyTo) }

            // The edit action also receives the reply and draft states, so any of the four keys
            // changing rebuilds it.
            val onEdit = remember(editingTarget, message, replyTo, editDraft) {
                EditMessageAction(message, editingTarget, replyTo, editDraft)
            }

            // Retry and abort both capture the message, so they are rebuilt per message like the
            // reaction toggle.
            val onRetrySend = remember(viewModel, message) { RetryFailedMessageAction(viewModel, message) }

            val onAbortSend = remember(viewModel, message) { AbortFailedMessageAction(viewModel, message) }

            val onRequestDelete = remember(pendingDelete, message) { DeleteMessageAction(message, pendingDelete) }

            // Arguments are positional, so their order must match MessageBubble's parameter order
            // exactly; the pause, seek and rate handlers come last, after decryptionIssue.
            MessageBubble(
                id,
                body,
                sender,
                mine,
                timestampMillis,
                sent,
                sendFailed,
                canRetrySend,
                readByOtherCount,
                edited,
                canEditOwn,
                reactions,
                replyContext,
                replyTargetEventId,
                canReply,
                attachment,
                audioPlaybackState,
                imagePreviewBitmap,
                imagePreviewLoading,
                videoPreviewLoading,
                videoPreviewPlayingInChat,
                onSaveAttachment,
                onPlayAudio,
                onLoadImagePreview,
                onLoadVideoPreview,
                onToggleReaction,
                onReply,
                onEdit,
                onRetrySend,
                onAbortSend,
                onRequestDelete,
                showAvatars,
                showSenderNamesInBubble,
                canReadReceipts,
                title,
                roomAvatar,
                decryptionIssue,
                onPauseAudio,
                onSeekAudio,
                onCycleAudioRate,
            )
        }
    }
}
