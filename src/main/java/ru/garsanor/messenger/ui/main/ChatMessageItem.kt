package ru.garsanor.messenger.ui.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.garsanor.messenger.data.AudioPlaybackUiState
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
    private val replyTo: MutableState<ChatMessage?>,
    private val editingTarget: MutableState<ChatMessage?>,
    private val editDraft: MutableState<String>,
    private val pendingDelete: MutableState<ChatMessage?>,
    private val title: String,
    private val pendingAttachment: MutableState<Uri?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Remembered callbacks come back from the slot table untyped, so each one is cast back to the
     * function type the child expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller has not already judged the scope, compare it here. 4 means changed and 2
        // means unchanged. For example, changed = 0 with an unchanged scope gives dirty = 2.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check for index, in the next slot: 32 means changed and 16 means unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // 146 is 128 + 16 + 2, the pattern where both scope and index read as unchanged. Any other
        // combination runs the body. The low bit of dirty is passed on so that a forced run cannot
        // be skipped.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index comes from the lazy list and must lie within items, otherwise this throws.
            val message = items[index]
            // This group wraps both branches, so a row that switches between a call card and a
            // bubble replaces its content instead of reusing the other branch's slots.
            composer.startReplaceGroup(1676700746)
            sourceInformation(composer, "CN(message):MainScreen.kt#u5fzzb")
            if (message.call != null) {
                composer.startReplaceGroup(1676643302)
                sourceInformation(composer, "1719@87069L71,1713@86648L509")
                // This is true whenever the room is not known to be direct, including when there
                // is no active room.
                val canStartCallFromHistory = !kotlin.jvm.internal.Intrinsics.areEqual(
                    state.activeRoom?.direct,
                    true
                )
                // Calling is allowed only in a known direct room that is not a channel and not a
                // pending invite, and only while nothing else is in progress: not busy, no call
                // session, no voice recording and no send.
                val callStartEnabled =
                    roomTypeKnown &&
                        state.activeRoom?.direct == true &&
                        state.activeRoom?.channel != true &&
                        state.activeRoom?.invited != true &&
                        !state.busy &&
                        state.callSession == null &&
                        !state.recordingVoice &&
                        !state.sendingMessage
                // Each remember block rebuilds its callback only on first composition (Empty) or
                // when a captured input changes. Otherwise the stored lambda is reused, so the
                // child receives the same instance across recompositions.
                sourceInformationMarkerStart(composer, 331193448, "CC(remember):MainScreen.kt#9igjgp")
                val callAgainChanged = composer.changedInstance(viewModel)
                var callAgainValue = composer.rememberedValue()
                if (callAgainChanged || callAgainValue === Composer.Companion.Empty) {
                    callAgainValue = callHistoryAction(viewModel)
                    composer.updateRememberedValue(callAgainValue)
                }
                val onCallAgainClick = callAgainValue as Function1<Any?, Unit>
                sourceInformationMarkerEnd(composer)
                // The last argument passes ChatMessage's stability flag as the changed mask for
                // the message argument.
                CallHistoryCard(
                    message,
                    canStartCallFromHistory,
                    callStartEnabled,
                    onCallAgainClick,
                    composer,
                    ChatMessage.`$stable`
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1677262496)
                sourceInformation(
                    composer,
                    "1754@88904L28,1755@88963L29,1756@89022L28,1757@89085L33,1758@89151L27,1759@89211L27,1750@88734L138,1760@89273L49,1761@89348L103,1762@89476L129,1767@89635L41,1768@89706L41,1769@89774L27,1722@87191L2625"
                )
                val id = message.id
                val decryptionIssue = message.decryptionIssue
                val body = message.body
                val sender = message.senderDisplayName
                // Avatars appear only in group rooms. They are hidden in direct chats and
                // channels, and shown when there is no active room.
                val showAvatars =
                    !(state.activeRoom?.direct == true || state.activeRoom?.channel == true)
                // Sender names are drawn inside bubbles only in channels.
                val showSenderNamesInBubble = state.activeRoom?.channel == true
                // Receipts show only on the user's own message when it is the last one in
                // state.messages. An empty list yields null, so the result is false.
                val canReadReceipts = message.mine && message.id == state.messages.lastOrNull()?.id
                val roomAvatar = state.activeRoom?.avatar
                val mine = message.mine
                val timestampMillis = message.timestampMillis
                val sent = message.sent
                val sendFailed = message.sendFailed
                val canRetrySend = message.canRetrySend
                val readByOtherCount = message.readByOtherCount
                val edited = message.edited
                // Editing needs both the message's canEdit flag and ownership.
                val canEditOwn = message.canEdit && message.mine
                val reactions = message.reactions
                val replyContext = message.replyContext
                val replyTargetEventId = message.eventId
                val canReply = message.canReply
                val attachment = message.attachment
                val audioPlaybackState = state.audioPlayback
                // This is null when no preview is cached for this message id.
                val imagePreviewBitmap = state.imagePreviews[message.id]
                val imagePreviewLoading =
                    state.imagePreviewLoadingIds.contains(message.id)
                val videoPreviewLoading =
                    state.videoPreviewLoadingMessageId == message.id
                // This is true for every bubble while any video preview is loading or has a path,
                // not only for this message.
                val videoPreviewPlayingInChat =
                    state.videoPreviewLoadingMessageId != null ||
                        state.videoPreviewPath != null

                sourceInformationMarkerStart(composer, 331252125, "CC(remember):MainScreen.kt#9igjgp")
                val playOrPauseChanged = composer.changedInstance(viewModel)
                var playOrPauseValue = composer.rememberedValue()
                if (playOrPauseChanged || playOrPauseValue === Composer.Companion.Empty) {
                    playOrPauseValue = messageAction1(viewModel)
                    composer.updateRememberedValue(playOrPauseValue)
                }
                val onPlayOrPauseVoice = playOrPauseValue as Function2<Any?, Any?, Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331254014, "CC(remember):MainScreen.kt#9igjgp")
                val downloadChanged = composer.changedInstance(viewModel)
                var downloadValue = composer.rememberedValue()
                if (downloadChanged || downloadValue === Composer.Companion.Empty) {
                    downloadValue = messageAction2(viewModel)
                    composer.updateRememberedValue(downloadValue)
                }
                val onDownloadAttachment = downloadValue as Function1<Any?, Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331255901, "CC(remember):MainScreen.kt#9igjgp")
                val retryChanged = composer.changedInstance(viewModel)
                var retryValue = composer.rememberedValue()
                if (retryChanged || retryValue === Composer.Companion.Empty) {
                    retryValue = messageAction3(viewModel)
                    composer.updateRememberedValue(retryValue)
                }
                val onRetrySend = retryValue as Function2<Any?, Any?, Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331257922, "CC(remember):MainScreen.kt#9igjgp")
                val deleteForMeChanged = composer.changedInstance(viewModel)
                var deleteForMeValue = composer.rememberedValue()
                if (deleteForMeChanged || deleteForMeValue === Composer.Companion.Empty) {
                    deleteForMeValue = messageAction4(viewModel)
                    composer.updateRememberedValue(deleteForMeValue)
                }
                val onDeleteForMe = deleteForMeValue as Function1<Any?, Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331260028, "CC(remember):MainScreen.kt#9igjgp")
                val playVideoChanged = composer.changedInstance(viewModel)
                var playVideoValue = composer.rememberedValue()
                if (playVideoChanged || playVideoValue === Composer.Companion.Empty) {
                    playVideoValue = messageAction5(viewModel)
                    composer.updateRememberedValue(playVideoValue)
                }
                val onPlayVideo = playVideoValue as Function2<Any?, Any?, Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331261948, "CC(remember):MainScreen.kt#9igjgp")
                val saveMediaChanged = composer.changedInstance(viewModel)
                var saveMediaValue = composer.rememberedValue()
                if (saveMediaChanged || saveMediaValue === Composer.Companion.Empty) {
                    saveMediaValue = messageAction6(viewModel)
                    composer.updateRememberedValue(saveMediaValue)
                }
                val onSaveMedia = saveMediaValue as Function2<Any?, Any?, Unit>
                sourceInformationMarkerEnd(composer)

                // This callback is keyed only on the launcher. pendingAttachment is captured as
                // the state holder it was built with.
                sourceInformationMarkerStart(composer, 331246795, "CC(remember):MainScreen.kt#9igjgp")
                val saverChanged = composer.changedInstance(attachmentSaver)
                var saverValue = composer.rememberedValue()
                if (saverChanged || saverValue === Composer.Companion.Empty) {
                    saverValue = attachmentAction(attachmentSaver, pendingAttachment)
                    composer.updateRememberedValue(saverValue)
                }
                val onSaveDownloadedMessageAttachment = saverValue as Function1<Any?, Unit>
                sourceInformationMarkerEnd(composer)

                // The reply callback captures the message, so a different message instance forces
                // a rebuild.
                sourceInformationMarkerStart(composer, 331263954, "CC(remember):MainScreen.kt#9igjgp")
                val replyChanged = composer.changedInstance(viewModel) or composer.changedInstance(
                    message
                )
                var replyValue = composer.rememberedValue()
                if (replyChanged || replyValue === Composer.Companion.Empty) {
                    replyValue = replyAction(viewModel, message)
                    composer.updateRememberedValue(replyValue)
                }
                val onReplyRequest = replyValue as Function1<Any?, Unit>
                sourceInformationMarkerEnd(composer)

                // This callback is keyed on the replyTo holder and the message it captures.
                sourceInformationMarkerStart(composer, 331266408, "CC(remember):MainScreen.kt#9igjgp")
                val editChanged =
                    composer.changed(replyTo) or composer.changedInstance(message)
                var editValue = composer.rememberedValue()
                if (editChanged || editValue === Composer.Companion.Empty) {
                    editValue = editAction(message, replyTo)
                    composer.updateRememberedValue(editValue)
                }
                val onEditMessageClick = editValue as Function1<Any?, Unit>
                sourceInformationMarkerEnd(composer)

                // Starting an edit touches three state holders, and all of them, plus the message,
                // act as keys.
                sourceInformationMarkerStart(composer, 331270530, "CC(remember):MainScreen.kt#9igjgp")
                val startEditChanged = composer.changed(editingTarget) or
                    composer.changedInstance(message) or
                    composer.changed(replyTo) or
                    composer.changed(editDraft)
                var startEditValue = composer.rememberedValue()
                if (startEditChanged || startEditValue === Composer.Companion.Empty) {
                    startEditValue = startEditAction(message, editingTarget, replyTo, editDraft)
                    composer.updateRememberedValue(startEditValue)
                }
                val onEditMessage = startEditValue as Function0<Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331275530, "CC(remember):MainScreen.kt#9igjgp")
                val deleteChanged =
                    composer.changedInstance(viewModel) or composer.changedInstance(
                        message
                    )
                var deleteValue = composer.rememberedValue()
                if (deleteChanged || deleteValue === Composer.Companion.Empty) {
                    deleteValue = deleteAction(viewModel, message)
                    composer.updateRememberedValue(deleteValue)
                }
                val onDeleteMessageClick = deleteValue as Function0<Unit>
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, 331277802, "CC(remember):MainScreen.kt#9igjgp")
                val forwardChanged =
                    composer.changedInstance(viewModel) or composer.changedInstance(
                        message
                    )
                var forwardValue = composer.rememberedValue()
                if (forwardChanged || forwardValue === Composer.Companion.Empty) {
                    forwardValue = forwardAction(viewModel, message)
                    composer.updateRememberedValue(forwardValue)
                }
                val onForwardMessageClick = forwardValue as Function0<Unit>
                sourceInformationMarkerEnd(composer)

                // This only records the message in pendingDelete. Confirmation and deletion are
                // handled wherever that state is read.
                sourceInformationMarkerStart(composer, 331279964, "CC(remember):MainScreen.kt#9igjgp")
                val pendingDeleteChanged = composer.changed(pendingDelete) or
                    composer.changedInstance(message)
                var pendingDeleteValue = composer.rememberedValue()
                if (pendingDeleteChanged || pendingDeleteValue === Composer.Companion.Empty) {
                    pendingDeleteValue = pendingDeleteAction(message, pendingDelete)
                    composer.updateRememberedValue(pendingDeleteValue)
                }
                val onRequestDeleteForEveryone = pendingDeleteValue as Function0<Unit>
                sourceInformationMarkerEnd(composer)

                // The second mask carries the stability flags of the reply, attachment and
                // playback types in their argument slots. All other masks are 0, meaning no
                // argument is known to be unchanged.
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
                    onSaveDownloadedMessageAttachment,
                    onPlayOrPauseVoice,
                    onPlayVideo,
                    onSaveMedia,
                    onReplyRequest,
                    onEditMessageClick,
                    onEditMessage,
                    onDeleteMessageClick,
                    onForwardMessageClick,
                    onRequestDeleteForEveryone,
                    showAvatars,
                    showSenderNamesInBubble,
                    canReadReceipts,
                    title,
                    roomAvatar,
                    decryptionIssue,
                    onDownloadAttachment,
                    onRetrySend,
                    onDeleteForMe,
                    composer,
                    0,
                    (ChatReplyTarget.`$stable` shl 6) or (ChatAttachment.`$stable` shl 15) or (AudioPlaybackUiState.`$stable` shl 18),
                    0,
                    0,
                    0,
                    0
                )
                composer.endReplaceGroup()
            }
            // This closes the group opened before the branch and must pair with it on both paths.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With nothing changed, the whole row keeps its previous composition.
            composer.skipToGroupEnd()
        }
    }
}
