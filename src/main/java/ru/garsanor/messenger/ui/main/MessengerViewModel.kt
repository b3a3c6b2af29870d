/*
 * Holds the whole messenger screen in one MutableStateFlow and turns each user action into a
 * coroutine in viewModelScope. That coroutine calls MatrixRepository and copies the result, or a
 * user message for its failure, back into the state. Repository flows are mirrored into the state
 * from construction on, and a saved session is restored at the same time. Work tied to one room,
 * send, search, preview or call answer keeps its Job or a generation number, so a newer action
 * cancels or outdates an older one, and late results are dropped when a different room is open by
 * then. The voice recorder, the video preview file and the call session are held here and released
 * on sign-out or in onCleared.
 */
package ru.garsanor.messenger.ui.main

import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsanor.messenger.data.ChatAttachment
import ru.garsanor.messenger.data.ChatContact
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatReplyTarget
import ru.garsanor.messenger.data.ChatRoom
import ru.garsanor.messenger.data.DeviceVerificationPhase
import ru.garsanor.messenger.data.DeviceVerificationUiState
import ru.garsanor.messenger.data.KeyBackupPhase
import ru.garsanor.messenger.data.MatrixCallWidgetSession
import ru.garsanor.messenger.data.MatrixRepository
import ru.garsanor.messenger.data.SavedSessionConnectionException
import ru.garsanor.messenger.data.closeTimelineLease
import ru.garsanor.messenger.data.createChannelRoom
import ru.garsanor.messenger.data.createDirectRoom
import ru.garsanor.messenger.data.createGroupRoom
import ru.garsanor.messenger.data.prepareVideoPreviewBody
import ru.garsanor.messenger.data.previewImageBody
import ru.garsanor.messenger.data.restoreKeyBackup
import ru.garsanor.messenger.notifications.IncomingCallStore
import ru.garsanor.messenger.notifications.IncomingCallTelecom
import ru.garsanor.messenger.notifications.IncomingCallWork
import ru.garsanor.messenger.notifications.MessageNotificationTarget
import ru.garsanor.messenger.notifications.StoredIncomingCall
import ru.garsanor.messenger.notifications.VerifiedIncomingCall
import ru.garsanor.messenger.notifications.acceptIncomingCall

/**
 * Largest number of attachments allowed in one batch.
 */
internal const val MAX_ATTACHMENTS_PER_BATCH = 10

/**
 * The incoming call being answered. Each answer gets a new generation, so work started for an
 * older answer can tell it was replaced; session is the call session prepared for it, once there
 * is one.
 */
internal data class IncomingCancellation(
    val nonce: String,
    val generation: Long,
    val invite: VerifiedIncomingCall,
    val session: MatrixCallWidgetSession? = null,
)

/**
 * Screen state and actions of the messenger. Every action returns at once and runs in
 * viewModelScope; its result and any error land in [state].
 */
class MessengerViewModel(
    internal val repository: MatrixRepository,
    incomingAnswerLaunchPending: Boolean,
) : ViewModel() {
    /**
     * Starts with the call-opening marker already set when the model is created for a pending
     * answer launch, so the state shows the call opening from the first read rather than the
     * chats.
     */
    internal val mutableState = MutableStateFlow(
        MessengerUiState(incomingCallOpening = if (incomingAnswerLaunchPending) IncomingCallOpening() else null),
    )
    /**
     * Read-only view for the UI. Every write here goes through mutableState.update, which retries
     * on contention, so updates from different coroutines do not overwrite each other.
     */
    val state: StateFlow<MessengerUiState> = mutableState.asStateFlow()

    /**
     * Bumped by each send and by every room change, so a send that finishes late cannot clear the
     * sending flag of a newer one.
     */
    internal var messageSendGeneration = 0L

    /**
     * The answer in progress, or the last one that succeeded; null when there is none. It is kept
     * after a successful answer until closeCall or a newer answer replaces it, and a failure
     * clears it only when its generation still matches.
     */
    internal var incomingCancellation: IncomingCancellation? = null
    private val mutableIncomingCallActivity = MutableStateFlow<IncomingCallActivityPresence?>(null)

    /** The activity that can show an answered call, and whether it is resumed. */
    internal val incomingCallActivity: StateFlow<IncomingCallActivityPresence?> =
        mutableIncomingCallActivity.asStateFlow()
    /**
     * Copy of the constructor flag that setIncomingAnswerLaunchPending keeps current. While it is
     * true, closing or finishing an answer keeps incomingCallOpening instead of clearing it.
     */
    private var incomingAnswerLaunchPending = incomingAnswerLaunchPending
    /**
     * Source of IncomingCancellation.generation. It is only ever incremented, so every answer
     * within this model gets a distinct value to compare against.
     */
    private var incomingGeneration = 0L
    /**
     * Coroutine of the current answer. Starting a newer answer or calling closeCall cancels it.
     */
    private var incomingAnswerJob: Job? = null

    /**
     * Holds the open room's timeline lease until it is cancelled. Its isActive value tells
     * openRoom and acceptInvite whether a timeline already runs.
     */
    private var timelineJob: Job? = null
    /**
     * Jobs kept so that a repeat call or a room change can cancel the earlier run. stopTimeline
     * cancels this one.
     */
    private var olderMessagesJob: Job? = null
    private var searchJob: Job? = null
    private var callStartJob: Job? = null
    private var videoPreviewJob: Job? = null
    /**
     * Only the newest notification target waits for the room list; openNotificationTarget cancels
     * the previous wait.
     */
    private var notificationJob: Job? = null

    /**
     * The recorder and the file are set together after start succeeds and cleared together in
     * stopVoiceRecorder. voiceRoomId is cleared by send or cancel before the recorder stops.
     */
    private var voiceRecorder: MediaRecorder? = null
    private var voiceFile: File? = null
    private var voiceRoomId: String? = null
    /**
     * elapsedRealtime at start. It is monotonic, so changing the wall clock does not affect the
     * shown or sent duration.
     */
    private var voiceStartedAt = 0L
    private var voiceTimer: Job? = null

    /**
     * Both calls only launch coroutines, except that restoreSession sets restoring right away. The
     * first state the UI reads therefore already shows the restore in progress.
     */
    init {
        observeRepository()
        restoreSession()
    }

    /**
     * Every catch in this class goes through the repository's wording, so the same failure reads
     * the same wherever it happens.
     */
    internal fun Throwable.toUserMessage(): String = repository.toUserMessage(this)

    /**
     * Runs block in viewModelScope; a failure other than cancellation becomes state.error, and
     * onDone runs either way.
     */
    private fun launchReporting(onDone: () -> Unit = {}, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            // Shared wrapper for the actions that have no special error state. Callers pass onDone
            // to clear their own busy flag.
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled job ends quietly and never shows as
                // an error.
                throw cancelled
            } catch (error: Throwable) {
                mutableState.update { it.copy(error = error.toUserMessage()) }
            } finally {
                // Runs on success, on failure and on cancellation alike, so a busy flag cleared
                // here cannot stay stuck.
                onDone()
            }
        }

    /** Mirrors the repository's flows into the screen state for the whole life of the model. */
    private fun observeRepository() {
        // Each flow has its own collector, so a slow flow does not hold up the others. All
        // collectors end with viewModelScope.
        viewModelScope.launch {
            repository.rooms.collect { snapshot ->
                val rooms = snapshot.rooms
                mutableState.update { current ->
                    // The open room follows its list entry, so title, type and call state stay fresh.
                    val active = current.activeRoom?.let { open -> rooms.firstOrNull { it.id == open.id } ?: open }
                    // Example: when the open room drops out of the list, the old object stays
                    // open, so the screen is not closed under the user.
                    current.copy(rooms = rooms, roomListLoaded = snapshot.initialListLoaded, activeRoom = active)
                }
            }
        }
        viewModelScope.launch {
            repository.roomListError.collect { error -> mutableState.update { it.copy(roomListError = error) } }
        }
        viewModelScope.launch {
            repository.syncState.collect { sync -> mutableState.update { it.copy(syncState = sync) } }
        }
        viewModelScope.launch {
            // Typing from any room other than the open one becomes null, so the indicator never
            // shows a room that is off screen.
            repository.typing.collect { typing ->
                mutableState.update { it.copy(typing = typing?.takeIf { t -> t.roomId == it.activeRoom?.id }) }
            }
        }
        viewModelScope.launch {
            repository.verification.collect { verification ->
                mutableState.update { it.copy(deviceVerification = verification) }
            }
        }
        viewModelScope.launch {
            repository.keyBackup.collect { backup -> mutableState.update { it.copy(keyBackup = backup) } }
        }
        viewModelScope.launch {
            repository.audioPlayback.collect { playback -> mutableState.update { it.copy(audioPlayback = playback) } }
        }
    }

    // Session

    private fun restoreSession() {
        // Set before the launch so that retrySessionRestore sees it at once and cannot start a
        // second restore. The previous restore error is cleared for the new try.
        mutableState.update { it.copy(restoring = true, savedSessionRestoreError = null) }
        viewModelScope.launch {
            try {
                // A null result means there is no saved session. The user then stays signed out
                // with no error.
                repository.restoreSession()?.let(::onSignedIn)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // This error is kept apart from error because the screen offers a retry through
                // retrySessionRestore for it.
                mutableState.update { it.copy(savedSessionRestoreError = error.toUserMessage()) }
            } finally {
                // Cleared in finally so that the restore screen ends on success, failure and
                // cancellation.
                mutableState.update { it.copy(restoring = false) }
            }
        }
    }

    fun retrySessionRestore() {
        // Ignored while a restore runs, so taps during the restore do not stack up.
        if (mutableState.value.restoring) return
        restoreSession()
    }

    fun signIn(method: LoginMethod, login: String, password: String, inviteCode: String) {
        // busy blocks a second submit. It is set before the launch and cleared only in finally.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val userId = when (method) {
                    LoginMethod.Password -> repository.login(login, password)
                    // The invitation path signs in with a new account. Both paths return the user
                    // id that onSignedIn stores.
                    LoginMethod.Invitation -> repository.registerWithInvite(inviteCode, login, password)
                }
                onSignedIn(userId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: SavedSessionConnectionException) {
                // The account is saved, so the retry goes through the saved session.
                mutableState.update { it.copy(savedSessionRestoreError = error.toUserMessage()) }
            } catch (error: Throwable) {
                // Other failures leave the user signed out, with a plain error on the form.
                mutableState.update { it.copy(error = error.toUserMessage()) }
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Clears both kinds of error, then starts the profile and key backup loads. Each load runs on
     * its own and reports its own failures.
     */
    private fun onSignedIn(userId: String) {
        mutableState.update { it.copy(userId = userId, savedSessionRestoreError = null, error = null) }
        loadProfile()
        refreshKeyBackup()
    }

    /**
     * Shares the busy flag with sign-in and room creation, so it cannot start while one of those
     * runs.
     */
    fun signOut() {
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                // Call, recording, playback, preview and room are released before logout is
                // awaited.
                closeCall()
                cancelVoiceRecording()
                stopAudioPlayback()
                closeVideoPreview()
                closeRoom()
                repository.logout()
                searchJob?.cancel()
                // A fresh state replaces everything, busy included, so no field of the old account
                // survives. restoring is false because nothing is left to restore.
                mutableState.value = MessengerUiState(restoring = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // When a step fails, the user stays signed in. Only busy and error change,
                // although the steps before the failure have already run.
                mutableState.update { it.copy(busy = false, error = error.toUserMessage()) }
            }
        }
    }

    fun dismissError() {
        // Clears both banners at once, the general error and the incoming call error.
        mutableState.update { it.copy(error = null, incomingCallError = null) }
        // A failed verification is dismissed from the same banner; one in progress is left alone.
        if (repository.verification.value.phase == DeviceVerificationPhase.ERROR) repository.dismissVerificationError()
    }

    // Room list

    fun retrySyncConnection() {
        // One reconnect at a time. The flag is cleared by launchReporting's onDone.
        if (mutableState.value.reconnectingSync) return
        mutableState.update { it.copy(reconnectingSync = true) }
        launchReporting(onDone = { mutableState.update { it.copy(reconnectingSync = false) } }) {
            repository.retrySync()
        }
    }

    fun retryRoomTypes() {
        // There is no busy flag, so every tap starts its own retry.
        launchReporting { repository.retryRoomTypes() }
    }

    /** Shows the room; an invitation shows without a timeline until it is accepted. */
    fun openRoom(room: ChatRoom) {
        // Reopening the room already on screen with a running timeline does nothing. An invitation
        // has no timeline job, so it goes through again.
        if (mutableState.value.activeRoom?.id == room.id && timelineJob?.isActive == true) return
        // Stopping first cancels the old room's lease and paging and outdates its message action,
        // before any state of the new room is set.
        stopTimeline()
        // leaveRoom wipes the previous room's messages, previews and flags in the same update that
        // sets the new room.
        mutableState.update { it.leaveRoom().copy(activeRoom = room) }
        // An invitation shows without a timeline; acceptInvite starts one after joining.
        if (!room.invited) startTimeline(room)
    }

    /** Joins the invited room and opens its timeline when it is the room on screen. */
    fun acceptInvite(room: ChatRoom) {
        // Shares the busy flag, so a second accept cannot start while one runs.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true) }
        launchReporting(onDone = { mutableState.update { it.copy(busy = false) } }) {
            repository.joinRoom(room.id)
            // Checked after the join returns, because the user may have moved to another room
            // meanwhile. A timeline is started only when none runs.
            if (mutableState.value.activeRoom?.id == room.id && timelineJob?.isActive != true) {
                // Clears invited on the open copy so the screen leaves the invitation view. The
                // next room list snapshot then replaces it with the list entry.
                mutableState.update { it.copy(activeRoom = it.activeRoom?.copy(invited = false)) }
                startTimeline(room)
            }
        }
    }

    private fun startTimeline(room: ChatRoom) {
        // The lease callback can fire after another room has been opened. Every update checks the
        // open room id, so one room's messages never land in another.
        timelineJob = viewModelScope.launch {
            try {
                // The lease is closed only in the inner finally, which is reached once
                // openTimeline has returned one.
                val lease = repository.openTimeline(room.id) { messages ->
                    mutableState.update { current ->
                        if (current.activeRoom?.id == room.id) {
                            current.copy(messages = messages, timelineReadyRoomId = room.id)
                        } else {
                            current
                        }
                    }
                }
                try {
                    // Marks the timeline ready as soon as the lease exists, whether or not the
                    // callback has delivered messages yet.
                    mutableState.update { current ->
                        if (current.activeRoom?.id == room.id) current.copy(timelineReadyRoomId = room.id) else current
                    }
                    // Group call access applies to groups only, not to direct rooms or channels.
                    // It runs in its own job, so its failure shows as an error without ending the
                    // timeline.
                    if (!room.direct && !room.channel) launchReporting { loadGroupCallAccess(room.id) }
                    // Holds the lease open until stopTimeline cancels this job. The finally then
                    // closes the lease.
                    awaitCancellation()
                } finally {
                    repository.closeTimelineLease(lease)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // A failure to open the timeline is shown only while that room is still on screen.
                mutableState.update { current ->
                    if (current.activeRoom?.id == room.id) current.copy(error = error.toUserMessage()) else current
                }
            }
        }
    }

    fun closeRoom() {
        // Stopping comes before the state reset so that no lease callback refills the room after
        // it is cleared.
        stopTimeline()
        mutableState.update { it.leaveRoom() }
    }

    private fun stopTimeline() {
        timelineJob?.cancel()
        timelineJob = null
        olderMessagesJob?.cancel()
        olderMessagesJob = null
        // Outdates any message action still running, following the generation rule on
        // messageSendGeneration, so its late finish cannot clear the next room's flags.
        messageSendGeneration += 1
    }

    /** The state with everything that belongs to the open room reset. */
    private fun MessengerUiState.leaveRoom(): MessengerUiState = copy(
        activeRoom = null,
        messages = emptyList(),
        timelineReadyRoomId = null,
        typing = null,
        sendingMessage = false,
        loadingOlderMessages = false,
        hasMoreHistory = true,
        olderMessagesError = null,
        groupCallAccess = null,
        groupCallSettingsBusy = false,
        attachmentStatus = null,
        imagePreviews = emptyMap(),
        imagePreviewLoadingIds = emptySet(),
    )

    /** Opens the notification's room once the signed-in account's room list holds it. */
    internal fun openNotificationTarget(target: MessageNotificationTarget) {
        notificationJob?.cancel()
        notificationJob = viewModelScope.launch {
            // Waits for the restore to finish, so the account check below sees the restored user
            // and not an empty one.
            val restored = state.first { !it.restoring }
            // A notification for another account opens nothing.
            if (restored.userId != target.accountId) return@launch
            val ready = awaitNotificationTargetReady(target.accountId, target)
            // Checked again because the account may have changed during the wait.
            if (ready.userId != target.accountId) return@launch
            val room = ready.rooms.firstOrNull { it.id == target.roomId } ?: return@launch
            // Opens the room only when it is not already the open room, so the running timeline is
            // kept.
            if (mutableState.value.activeRoom?.id != room.id) openRoom(room)
        }
    }

    // Timeline and composer

    fun loadOlderMessages(roomId: String) {
        val current = mutableState.value
        // Only for the open room, one page at a time, and only while the previous page reported
        // more history.
        if (current.activeRoom?.id != roomId || current.loadingOlderMessages || !current.hasMoreHistory) return
        mutableState.update { it.copy(loadingOlderMessages = true, olderMessagesError = null) }
        // Stored so that stopTimeline cancels paging of a room that is being left.
        olderMessagesJob = viewModelScope.launch {
            try {
                val more = repository.loadOlderMessages(roomId)
                // The repository's boolean becomes hasMoreHistory. Once it is false, later calls
                // stop at the guard until leaveRoom resets it to true.
                mutableState.update { if (it.activeRoom?.id == roomId) it.copy(hasMoreHistory = more) else it }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // Each of these updates checks the room, so a late answer for a room already left
                // changes nothing.
                mutableState.update {
                    if (it.activeRoom?.id == roomId) it.copy(olderMessagesError = error.toUserMessage()) else it
                }
            } finally {
                mutableState.update { if (it.activeRoom?.id == roomId) it.copy(loadingOlderMessages = false) else it }
            }
        }
    }

    /** Keeps the typed text of roomId; the revision moves only when the model itself changes it. */
    fun updateComposerDraft(roomId: String, text: String) {
        // Empty text removes the entry, so composerDrafts never holds empty strings. The revision
        // is left untouched because the user typed this.
        mutableState.update {
            it.copy(composerDrafts = if (text.isEmpty()) it.composerDrafts - roomId else it.composerDrafts + (roomId to text))
        }
    }

    private fun clearComposerDraft(roomId: String) {
        // Bumps the room's revision, starting from 0 when absent: absent becomes 1, 1 becomes 2.
        // The composer can tell from this that the model replaced its text.
        mutableState.update {
            it.copy(
                composerDrafts = it.composerDrafts - roomId,
                composerDraftRevisions = it.composerDraftRevisions + (roomId to (it.composerDraftRevisions[roomId] ?: 0L) + 1),
            )
        }
    }

    /**
     * Runs a message action for the open room through runMessageActionBody, with the sending flag
     * set while it runs. Ignored while another one runs or when roomId is not open.
     */
    private fun runMessageAction(roomId: String, onSuccess: () -> Unit = {}, action: suspend () -> Unit) {
        val current = mutableState.value
        // One action at a time across all rooms, and only for the room on screen.
        if (current.sendingMessage || current.activeRoom?.id != roomId) return
        // The incremented value is handed to the body. A later send or stopTimeline increments it
        // again, which outdates this action.
        val generation = ++messageSendGeneration
        mutableState.update { it.copy(sendingMessage = true) }
        viewModelScope.launch { runMessageActionBody(action, roomId, onSuccess, generation) }
    }

    fun sendMessage(roomId: String, text: String, replyTo: ChatReplyTarget?) {
        // Surrounding whitespace is removed, and a message of only spaces is not sent.
        val body = text.trim()
        if (body.isEmpty()) return
        // Clearing the draft is passed as onSuccess.
        runMessageAction(roomId, onSuccess = { clearComposerDraft(roomId) }) {
            sendMessageBody(replyTo, roomId, body)
        }
    }

    fun editMessage(message: ChatMessage, text: String) {
        val roomId = mutableState.value.activeRoom?.id ?: return
        val body = text.trim()
        // Blank or unchanged edits send no request. The comparison uses the trimmed text, so "a"
        // edited to "a  " counts as unchanged.
        if (body.isEmpty() || body == message.body) return
        runMessageAction(roomId) { repository.editMessage(roomId, message, body) }
    }

    fun deleteMessage(message: ChatMessage) {
        val roomId = mutableState.value.activeRoom?.id ?: return
        runMessageAction(roomId) { repository.deleteMessage(roomId, message) }
    }

    fun toggleReaction(message: ChatMessage, key: String) {
        val roomId = mutableState.value.activeRoom?.id ?: return
        // Reactions bypass runMessageAction. They do not set sendingMessage and can run alongside
        // a send.
        launchReporting { repository.toggleReaction(roomId, message, key) }
    }

    fun retryFailedMessage(message: ChatMessage) {
        val roomId = mutableState.value.activeRoom?.id ?: return
        runMessageAction(roomId) { repository.retrySend(roomId, message) }
    }

    fun abortFailedMessage(message: ChatMessage) {
        val roomId = mutableState.value.activeRoom?.id ?: return
        runMessageAction(roomId) { repository.abortSend(roomId, message) }
    }

    // Attachments and media

    fun sendAttachments(roomId: String, uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Example: 11 files are refused as a whole and nothing is sent; 10 go through.
        if (uris.size > MAX_ATTACHMENTS_PER_BATCH) {
            mutableState.update { it.copy(error = "Можно отправить не больше $MAX_ATTACHMENTS_PER_BATCH файлов за раз.") }
            return
        }
        runMessageAction(roomId, onSuccess = { setAttachmentStatus(roomId, null) }) {
            try {
                // Files are sent one after another. The status counts from 1, so the third of five
                // shows 3 of 5, and a failure stops the rest.
                uris.forEachIndexed { index, uri ->
                    setAttachmentStatus(roomId, "Отправляем файл ${index + 1} из ${uris.size}…")
                    repository.sendAttachment(roomId, uri)
                }
            } catch (error: Throwable) {
                // The status is cleared on failure and the error rethrown for the caller's
                // handling. Files sent before the failing one stay sent.
                setAttachmentStatus(roomId, null)
                throw error
            }
        }
    }

    private fun setAttachmentStatus(roomId: String, status: String?) {
        // Dropped once another room is open, so a late status cannot appear in the wrong room.
        mutableState.update { if (it.activeRoom?.id == roomId) it.copy(attachmentStatus = status) else it }
    }

    fun saveAttachment(attachment: ChatAttachment, target: Uri) {
        launchReporting {
            repository.saveAttachment(attachment, target)
            // The confirmation reuses attachmentStatus, which leaveRoom clears.
            mutableState.update { it.copy(attachmentStatus = "Файл «${attachment.fileName}» сохранён.") }
        }
    }

    fun loadImagePreview(messageId: String, attachment: ChatAttachment) {
        val current = mutableState.value
        // Skips a message whose preview is loaded or loading, so repeated calls for the same
        // message fetch it once.
        if (messageId in current.imagePreviews || messageId in current.imagePreviewLoadingIds) return
        mutableState.update { it.copy(imagePreviewLoadingIds = it.imagePreviewLoadingIds + messageId) }
        // onDone removes the loading mark even on failure. No preview is stored then, so a later
        // call can try again.
        launchReporting(
            onDone = { mutableState.update { it.copy(imagePreviewLoadingIds = it.imagePreviewLoadingIds - messageId) } },
        ) {
            // Decoding and file writes stay off the main thread.
            val bitmap = withContext(Dispatchers.IO) { repository.previewImageBody(attachment) }
            mutableState.update { it.copy(imagePreviews = it.imagePreviews + (messageId to bitmap)) }
        }
    }

    fun loadVideoPreview(messageId: String, attachment: ChatAttachment) {
        // One video preview at a time: starting another cancels the running preparation and
        // deletes the previous file.
        closeVideoPreview()
        mutableState.update { it.copy(videoPreviewLoadingMessageId = messageId) }
        videoPreviewJob = viewModelScope.launch {
            try {
                val path = withContext(Dispatchers.IO) { repository.prepareVideoPreviewBody(attachment) }
                mutableState.update {
                    // Path and message id are set together with the loading mark cleared, so the
                    // screen never sees a path without its message.
                    it.copy(videoPreviewMessageId = messageId, videoPreviewPath = path, videoPreviewLoadingMessageId = null)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                mutableState.update { it.copy(videoPreviewLoadingMessageId = null, error = error.toUserMessage()) }
            }
        }
    }

    fun closeVideoPreview() {
        videoPreviewJob?.cancel()
        videoPreviewJob = null
        // Read before the state is cleared, so the file can still be deleted afterwards.
        val path = mutableState.value.videoPreviewPath
        mutableState.update {
            it.copy(videoPreviewMessageId = null, videoPreviewPath = null, videoPreviewLoadingMessageId = null)
        }
        // The preview copy lives in the playback cache and is not needed once closed.
        path?.let { File(it).delete() }
    }

    /** Starts recording a voice message for roomId; the caller has the microphone permission. */
    fun startVoiceRecording(roomId: String) {
        // One recording at a time, and only for the room on screen.
        if (voiceRecorder != null || mutableState.value.activeRoom?.id != roomId) return
        val context = repository.appContext
        try {
            // Recordings go in a voice folder in the cache directory. createTempFile gives each
            // one a unique name.
            val directory = File(context.cacheDir, "voice").apply { mkdirs() }
            val file = File.createTempFile("voice-", ".m4a", directory)
            // API 31 and later has the constructor that takes a context; older versions use the
            // deprecated one without arguments.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            try {
                // MediaRecorder needs this order: source, format, encoder and its settings, output
                // file, then prepare and start.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioSamplingRate(44_100)
                recorder.setAudioEncodingBitRate(64_000)
                recorder.setOutputFile(file.absolutePath)
                recorder.prepare()
                recorder.start()
            } catch (error: Throwable) {
                // A recorder that fails during setup is released and its file deleted before the
                // error goes on to the outer catch.
                recorder.release()
                file.delete()
                throw error
            }
            // These are set only after start succeeds, so stopVoiceRecorder never sees a recorder
            // that did not start.
            voiceRecorder = recorder
            voiceFile = file
            voiceRoomId = roomId
            voiceStartedAt = SystemClock.elapsedRealtime()
            mutableState.update { it.copy(recordingVoice = true, voiceDurationSeconds = 0) }
            // Ticks once a second. The duration is computed from the start time rather than
            // counted, so a late tick still shows the right value: 2,700 ms elapsed shows 2.
            voiceTimer = viewModelScope.launch {
                while (true) {
                    delay(1_000L)
                    val seconds = ((SystemClock.elapsedRealtime() - voiceStartedAt) / 1_000L).toInt()
                    mutableState.update { it.copy(voiceDurationSeconds = seconds) }
                }
            }
        } catch (error: Throwable) {
            // Any setup failure becomes a screen error and leaves no recording state behind.
            mutableState.update { it.copy(error = error.toUserMessage()) }
        }
    }

    /** Stops the recorder; returns the file and its length, or null when nothing usable was recorded. */
    private fun stopVoiceRecorder(): Pair<File, Long>? {
        // Returns null when nothing is recording, so a second stop does nothing.
        val recorder = voiceRecorder ?: return null
        val file = voiceFile
        // Measured before the stop call, so the time stop takes is not part of the sent duration.
        val durationMillis = SystemClock.elapsedRealtime() - voiceStartedAt
        // Fields are cleared before stop(), so a throwing stop cannot leave a recording that seems
        // to run.
        voiceTimer?.cancel()
        voiceTimer = null
        voiceRecorder = null
        voiceFile = null
        // stop() throws when no audio was captured yet, as after a very short tap.
        val stopped = runCatching { recorder.stop() }.isSuccess
        // Release runs whether or not stop succeeded.
        recorder.release()
        mutableState.update { it.copy(recordingVoice = false, voiceDurationSeconds = 0) }
        // A failed stop means the file holds no usable audio, so it is deleted.
        if (!stopped || file == null) {
            file?.delete()
            return null
        }
        return file to durationMillis
    }

    fun sendVoiceRecording() {
        // The room is taken and cleared first, so a second send call returns here.
        val roomId = voiceRoomId ?: return
        voiceRoomId = null
        val (file, durationMillis) = stopVoiceRecorder() ?: run {
            // Example: a tap released before any audio was captured ends here with this message.
            mutableState.update { it.copy(error = "Запись слишком короткая.") }
            return
        }
        // These are the same conditions runMessageAction refuses on. When it would refuse, the
        // file is deleted here instead of being left in the cache.
        if (mutableState.value.sendingMessage || mutableState.value.activeRoom?.id != roomId) {
            file.delete()
            return
        }
        runMessageAction(roomId) {
            // The file is deleted after the upload, whether the upload succeeds or fails.
            try {
                repository.sendVoiceMessage(roomId, file, durationMillis)
            } finally {
                file.delete()
            }
        }
    }

    /**
     * Does nothing when no recording runs; signOut and onCleared call it without checking.
     */
    fun cancelVoiceRecording() {
        voiceRoomId = null
        stopVoiceRecorder()?.first?.delete()
    }

    /**
     * Playback state comes back through repository.audioPlayback. The pause, seek and rate calls
     * below act only for the message that is playing, so a stale control cannot affect another
     * message.
     */
    fun playAudioPlayback(contentId: String, attachment: ChatAttachment) {
        repository.playAudio(contentId, attachment)
    }

    fun pauseAudioPlayback(contentId: String) {
        if (mutableState.value.audioPlayback.messageId == contentId) repository.pauseAudio()
    }

    fun seekAudioPlayback(contentId: String, positionMillis: Long) {
        if (mutableState.value.audioPlayback.messageId == contentId) repository.seekAudio(positionMillis)
    }

    fun cycleAudioPlaybackRate(contentId: String) {
        if (mutableState.value.audioPlayback.messageId == contentId) repository.cycleAudioPlaybackRate()
    }

    fun stopAudioPlayback() {
        repository.stopAudio()
    }

    // New chat

    fun searchUsers(query: String) {
        // A new query cancels the previous search, so results of an older query cannot overwrite
        // newer ones.
        searchJob?.cancel()
        mutableState.update { it.copy(searching = true) }
        val job = viewModelScope.launch {
            try {
                val contacts = repository.searchUsers(query)
                mutableState.update { it.copy(contacts = contacts) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // A failed search empties the list as well as showing the error.
                mutableState.update { it.copy(contacts = emptyList(), error = error.toUserMessage()) }
            }
        }
        searchJob = job
        // Only the newest search clears the flag, so a replaced one cannot hide a running one.
        job.invokeOnCompletion {
            // The check is by identity: a cancelled older job completes after searchJob already
            // points to the new one.
            if (searchJob === job) mutableState.update { it.copy(searching = false) }
        }
    }

    fun clearSearch() {
        // The list and the flag are cleared right here rather than left to the completion handler.
        searchJob?.cancel()
        mutableState.update { it.copy(contacts = emptyList(), searching = false) }
    }

    /** Runs a room creation with the busy flag set, then opens the room it returns. */
    private fun createAndOpen(title: String, direct: Boolean, channel: Boolean, create: suspend () -> String) {
        // Needs a signed-in account, which the wait below compares against.
        val accountId = mutableState.value.userId ?: return
        if (mutableState.value.busy) return
        // Clears an old error so that a failure of this creation shows on its own.
        mutableState.update { it.copy(busy = true, error = null) }
        launchReporting(onDone = { mutableState.update { it.copy(busy = false) } }) {
            val roomId = create()
            // A new room reaches the list with the next sync; until then a placeholder is opened.
            val ready = withTimeoutOrNull(15_000L) {
                state.first { it.userId != accountId || it.rooms.any { room -> room.id == roomId } }
            }
            // If the account changed meanwhile, nothing is opened.
            if (ready != null && ready.userId != accountId) return@launchReporting
            // Example: a direct room that does not sync within 15 s opens as a placeholder titled
            // with the contact's display name. The next snapshot then swaps in the list entry
            // through observeRepository.
            val room = ready?.rooms?.firstOrNull { it.id == roomId }
                ?: ChatRoom(id = roomId, title = title, direct = direct, channel = channel)
            openRoom(room)
        }
    }

    fun startDirectChat(contact: ChatContact) {
        createAndOpen(contact.displayName, direct = true, channel = false) {
            repository.createDirectRoom(contact.userId)
        }
    }

    fun createGroup(name: String, contacts: List<ChatContact>) {
        createAndOpen(name.trim(), direct = false, channel = false) {
            // The title is trimmed for the placeholder, while the name reaches the repository as
            // typed.
            repository.createGroupRoom(name, contacts.map(ChatContact::userId)).roomId
        }
    }

    fun createChannel(name: String, topic: String, contacts: List<ChatContact>) {
        createAndOpen(name.trim(), direct = false, channel = true) {
            repository.createChannelRoom(name, topic, contacts.map(ChatContact::userId)).roomId
        }
    }

    // Profile and device keys

    fun loadProfile() {
        // One profile load at a time. profileLoaded is set only after the first success.
        if (mutableState.value.profileLoading) return
        mutableState.update { it.copy(profileLoading = true) }
        launchReporting(onDone = { mutableState.update { it.copy(profileLoading = false) } }) {
            val profile = repository.loadOwnProfile()
            mutableState.update {
                it.copy(profileName = profile.displayName, profileAvatar = profile.avatar, profileLoaded = true)
            }
        }
    }

    fun saveProfile(displayName: String, avatar: Uri?) {
        // One save at a time. The saved profile from the repository replaces the shown name and
        // avatar.
        if (mutableState.value.profileSaving) return
        mutableState.update { it.copy(profileSaving = true) }
        launchReporting(onDone = { mutableState.update { it.copy(profileSaving = false) } }) {
            val profile = repository.saveOwnProfile(displayName, avatar)
            mutableState.update {
                it.copy(profileName = profile.displayName, profileAvatar = profile.avatar, profileLoaded = true)
            }
        }
    }

    fun checkOwnDeviceKeys() {
        // One key check at a time. Its result stays in deviceKeyHealth until the next check.
        if (mutableState.value.checkingDeviceKeys) return
        mutableState.update { it.copy(checkingDeviceKeys = true) }
        launchReporting(onDone = { mutableState.update { it.copy(checkingDeviceKeys = false) } }) {
            val health = repository.checkOwnDeviceKeys()
            mutableState.update { it.copy(deviceKeyHealth = health) }
        }
    }

    // Device verification

    /** Runs a verification step; its failure is shown as the verification's error state. */
    private fun launchVerification(step: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                step()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // Writes the repository's verification flow directly. observeRepository copies it
                // into deviceVerification, and dismissError clears it through
                // dismissVerificationError.
                repository.mutableVerification.value = DeviceVerificationUiState(
                    phase = DeviceVerificationPhase.ERROR,
                    note = error.toUserMessage(),
                )
            }
        }
    }

    /**
     * Steps are passed either as lambdas or as suspend function values built from the repository.
     * Each one runs through the matching launcher.
     */
    fun requestDeviceVerification() = launchVerification(MessengerViewModelRequestDeviceVerification(repository))

    fun acceptIncomingVerification() = launchVerification { repository.acceptIncomingVerification() }

    fun approveDeviceVerification() = launchVerification { repository.approveDeviceVerification() }

    fun rejectDeviceVerification() = launchVerification(MessengerViewModelRejectDeviceVerification(repository))

    // Key backup

    /** Runs a key backup step; its failure is shown as the backup's error state. */
    private fun launchKeyBackup(step: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                step()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // The phase is set to ERROR and progress emptied, while the other backup fields
                // are kept.
                repository.mutableKeyBackup.update {
                    it.copy(phase = KeyBackupPhase.ERROR, progress = "", error = error.toUserMessage())
                }
            }
        }
    }

    fun refreshKeyBackup() = launchKeyBackup(MessengerViewModelRefreshKeyBackup(repository))

    /**
     * Fully qualified so that the top-level function of this package is called, not the member of
     * the same name.
     */
    fun createKeyBackup() = launchKeyBackup { ru.garsanor.messenger.ui.main.createKeyBackup(repository) }

    fun confirmRecoveryKeySaved() = launchKeyBackup { ru.garsanor.messenger.ui.main.confirmRecoveryKeySaved(repository) }

    fun restoreKeyBackup(recoveryKey: String) = launchKeyBackup { repository.restoreKeyBackup(recoveryKey) }

    fun dismissKeyBackupError() {
        repository.dismissKeyBackupError()
    }

    // Calls

    /** Starts a call in the open room; a room still at the invitation is joined first. */
    fun startCall(audioOnly: Boolean, darkTheme: Boolean) {
        val current = mutableState.value
        val room = current.activeRoom ?: return
        val accountId = current.userId ?: return
        // One call at a time: refused while a session exists or a start is running.
        if (current.callSession != null || callStartJob?.isActive == true) return
        callStartJob = viewModelScope.launch {
            try {
                // An invitation room is joined first, and the start is dropped if the account, the
                // call or the open room changed during the wait.
                if (room.invited) {
                    repository.joinRoom(room.id)
                    val ready = awaitCallRoomReady(this@MessengerViewModel, accountId, room.id, room.id)
                    if (ready.userId != accountId || ready.callSession != null || ready.activeRoom?.id != room.id) {
                        return@launch
                    }
                }
                val session = repository.createCallWidgetSession(room.id, audioOnly, darkTheme, false, false, false)
                val now = mutableState.value
                // Checked again after the session is created, since a call may have appeared or
                // the account may have changed. The new session is then closed instead of
                // replacing the other one.
                if (now.userId != accountId || now.callSession != null) {
                    session.close()
                    return@launch
                }
                mutableState.update { it.copy(callSession = session) }
                // Launched outside callStartJob, so cancelling that job in closeCall does not stop
                // the observer.
                viewModelScope.launch { observeCallClosed(session, this@MessengerViewModel) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                mutableState.update { it.copy(error = error.toUserMessage()) }
            }
        }
    }

    fun closeCall() {
        callStartJob?.cancel()
        callStartJob = null
        // Closing the call also ends an answer still being prepared for it.
        incomingAnswerJob?.cancel()
        incomingAnswerJob = null
        incomingCancellation = null
        // Read before the state drops it, and closed only after the state no longer refers to it.
        val session = mutableState.value.callSession
        // incomingCallOpening survives while a launch is still pending, matching
        // setIncomingAnswerLaunchPending.
        mutableState.update {
            it.copy(
                callSession = null,
                answeringIncomingCall = false,
                incomingCallOpening = if (incomingAnswerLaunchPending) it.incomingCallOpening else null,
            )
        }
        session?.close()
    }

    private suspend fun loadGroupCallAccess(roomId: String) {
        val access = repository.groupCallAccess(roomId)
        // Stored only while that room is open, so a slow load cannot land in the next room.
        mutableState.update { if (it.activeRoom?.id == roomId) it.copy(groupCallAccess = access) else it }
    }

    /** Turns group calls in the open group room on or off. */
    fun setGroupCallAccess(enabled: Boolean) {
        val current = mutableState.value
        val access = current.groupCallAccess ?: return
        // Ignored when nothing would change or a change is already in flight.
        if (current.groupCallSettingsBusy || access.enabled == enabled) return
        mutableState.update { it.copy(groupCallSettingsBusy = true) }
        launchReporting(onDone = { mutableState.update { it.copy(groupCallSettingsBusy = false) } }) {
            // Uses the room id stored with access, and the result shows only if that room is still
            // open.
            val updated = repository.setGroupCallAccess(access.roomId, enabled)
            mutableState.update { if (it.activeRoom?.id == access.roomId) it.copy(groupCallAccess = updated) else it }
        }
    }

    // Incoming call

    /** While an answer launch is pending the screen shows the call opening, not the chats. */
    fun setIncomingAnswerLaunchPending(pending: Boolean) {
        incomingAnswerLaunchPending = pending
        mutableState.update {
            // Example: clearing pending while an answer is still running keeps the opening marker.
            // The answer's own end clears it later.
            when {
                pending -> it.copy(incomingCallOpening = it.incomingCallOpening ?: IncomingCallOpening())
                it.answeringIncomingCall -> it
                else -> it.copy(incomingCallOpening = null)
            }
        }
    }

    fun attachIncomingCallActivity(owner: String) {
        // A new attach replaces any previous owner and starts as not resumed.
        mutableIncomingCallActivity.value = IncomingCallActivityPresence(owner, false)
    }

    fun detachIncomingCallActivity(owner: String) {
        // Only the current owner can detach; a stale owner leaves it in place.
        mutableIncomingCallActivity.update { if (it?.owner == owner) null else it }
    }

    fun updateIncomingCallActivity(owner: String, resumed: Boolean) {
        // An older activity instance reporting late cannot override the attached one.
        mutableIncomingCallActivity.update { if (it?.owner == owner) it.copy(resumed = resumed) else it }
    }

    fun isHandlingIncomingCall(nonce: String): Boolean = incomingCancellation?.nonce == nonce

    /**
     * Answers the stored incoming call: prepares its call session while the activity is in front,
     * has Telecom answer it, then shows the call; once it closes, its room is opened.
     */
    fun answerIncomingCall(nonce: String) {
        // Repeated answers for the nonce already being handled are ignored.
        if (isHandlingIncomingCall(nonce)) return
        val context = repository.appContext
        // A nonce with no stored call gets an error instead of an answer.
        val stored = IncomingCallStore.get(context, nonce)
        if (stored == null) {
            mutableState.update { it.copy(incomingCallError = "Звонок уже завершён или недоступен.") }
            return
        }
        val invite = stored.invite
        // A newer answer replaces one still being prepared.
        incomingAnswerJob?.cancel()
        // A session prepared by the replaced answer is closed, unless it is already the live call
        // session.
        incomingCancellation?.session?.takeIf { it !== mutableState.value.callSession }?.close()
        val generation = ++incomingGeneration
        // The new generation becomes current before the launch, so the replaced coroutine's checks
        // fail from now on.
        incomingCancellation = IncomingCancellation(nonce, generation, invite)
        // Captured before the answer starts, and passed on with the session once the call is live.
        val previousRoomId = mutableState.value.activeRoom?.id
        mutableState.update {
            it.copy(
                answeringIncomingCall = true,
                incomingCallOpening = it.incomingCallOpening ?: IncomingCallOpening(),
                incomingCallError = null,
            )
        }
        incomingAnswerJob = viewModelScope.launch {
            // prepared is handed to preparation and read in the catch, so a session stored in it
            // is closed on any failure or replacement.
            val prepared = Ref.ObjectRef<MatrixCallWidgetSession?>()
            try {
                val session = prepareIncomingSessionRetrying(prepared, invite, nonce, generation)
                // The lambda tells Telecom whether the activity is resumed right now, read from
                // incomingCallActivity at each call.
                val accepted = IncomingCallTelecom.acceptIncomingCall(
                    context,
                    { incomingCallActivity.value?.resumed == true },
                    nonce,
                    session,
                )
                // Checked after Telecom returns, because a newer answer or closeCall may have
                // replaced this one meanwhile. The cancellation thrown leads to the catch, which
                // closes the prepared session.
                if (incomingCancellation?.generation != generation) throw CancellationException("Ответ на звонок заменён.")
                // A refused answer throws IllegalStateException with this text, which the catch
                // shows as incomingCallError.
                check(accepted) { "Не удалось ответить на звонок. Попробуй ещё раз." }
                session.admitIncomingCall()
                // The session becomes the call only after the answer is accepted and admitted.
                mutableState.update {
                    it.copy(
                        answeringIncomingCall = false,
                        incomingCallOpening = if (incomingAnswerLaunchPending) it.incomingCallOpening else null,
                        callSession = session,
                    )
                }
                // Both follow-ups run in viewModelScope, so they outlive incomingAnswerJob and are
                // not cancelled by a later answer.
                viewModelScope.launch { observeCallClosed(session, this@MessengerViewModel) }
                viewModelScope.launch {
                    openIncomingCallRoomWhenReady(session, invite.accountId, previousRoomId, invite.roomId)
                }
            } catch (error: Throwable) {
                val session = prepared.element
                // Only the current answer resets the state. A replaced one just closes its own
                // session and leaves the newer answer's state alone.
                if (incomingCancellation?.generation == generation) {
                    incomingCancellation = null
                    // callSession is cleared only if it is this answer's session, and a
                    // cancellation shows no error.
                    mutableState.update {
                        it.copy(
                            answeringIncomingCall = false,
                            incomingCallOpening = if (incomingAnswerLaunchPending) it.incomingCallOpening else null,
                            callSession = if (it.callSession === session) null else it.callSession,
                            incomingCallError = if (error is CancellationException) null else error.toUserMessage(),
                        )
                    }
                }
                // Closed in every failure case, current or replaced.
                session?.close()
                // Rethrown so that the coroutine ends as cancelled.
                if (error is CancellationException) throw error
            }
        }
    }

    /** Prepares the call session, waiting and trying again while preparation is still pending. */
    private suspend fun prepareIncomingSessionRetrying(
        prepared: Ref.ObjectRef<MatrixCallWidgetSession?>,
        invite: VerifiedIncomingCall,
        nonce: String,
        generation: Long,
    ): MatrixCallWidgetSession = coroutineScope {
        // attempt counts the pending results and is passed to the wait. The loop ends only with a
        // session or with an exception other than IncomingCallPreparationPending, which
        // propagates.
        var attempt = 0
        var session: MatrixCallWidgetSession? = null
        while (session == null) {
            session = try {
                prepareIncomingSession(this, prepared, invite, nonce, generation)
            } catch (pending: IncomingCallPreparationPending) {
                awaitPreparationWithBackoff(this, attempt)
                attempt += 1
                null
            }
        }
        session
    }

    /**
     * Declines the incoming call whose connection the user cancelled; closeCall follows through
     * the call dialog's hang-up.
     */
    fun cancelIncomingCallConnection() {
        // Without a current answer there is nothing to decline.
        val cancellation = incomingCancellation ?: return
        val context = repository.appContext
        // Declines with the nonce and invite kept in incomingCancellation, then dismisses the
        // stored entry for that nonce.
        IncomingCallWork.decline(context, StoredIncomingCall(cancellation.nonce, cancellation.invite))
        IncomingCallStore.dismiss(context, cancellation.nonce)
    }

    /** Suspends until the activity is resumed; fails as soon as the answer stops being current. */
    internal suspend fun awaitIncomingCallForeground(nonce: String, invite: VerifiedIncomingCall, generation: Long) {
        // Evaluated again whenever the activity presence or the stored invitations change. Each
        // check first requires the answer to be current, so a replaced answer or a vanished invite
        // throws instead of waiting.
        combine(incomingCallActivity, IncomingCallStore.invitations) { presence, _ -> presence }
            .first { presence ->
                requireCurrentIncomingCall(nonce, invite, generation)
                presence?.resumed == true
            }
    }

    /** Throws unless this answer is still the newest and the stored call is still this invite. */
    internal fun requireCurrentIncomingCall(nonce: String, invite: VerifiedIncomingCall, generation: Long) {
        // Two kinds of failure: replacement throws CancellationException, which answerIncomingCall
        // handles without an error.
        if (incomingCancellation?.generation != generation) throw CancellationException("Ответ на звонок заменён.")
        // A changed or missing stored invite throws IllegalStateException, which becomes
        // incomingCallError.
        check(IncomingCallStore.get(repository.appContext, nonce)?.invite == invite) {
            "Звонок уже завершён или недоступен."
        }
    }

    /**
     * Releases the recorder, audio playback, preview file and call session held by this model. The
     * session is closed without touching the state.
     */
    override fun onCleared() {
        cancelVoiceRecording()
        stopAudioPlayback()
        closeVideoPreview()
        mutableState.value.callSession?.close()
    }
}
