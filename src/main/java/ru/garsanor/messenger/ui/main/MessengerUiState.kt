/*
 * Holds the main messenger screen's state as one immutable value: session restore, room list, the
 * open room's timeline and composer, contacts, device verification, key backup, profile, sync
 * health, media previews, voice recording and the call widget session. Because it is a data class,
 * it is compared by value and changed through copy, so each update produces a new snapshot rather
 * than mutating the old one.
 */
package ru.garsanor.messenger.ui.main

import android.graphics.Bitmap
import org.matrix.rustcomponents.sdk.SyncServiceState
import ru.garsanor.messenger.data.AudioPlaybackUiState
import ru.garsanor.messenger.data.ChatContact
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatRoom
import ru.garsanor.messenger.data.ChatTypingState
import ru.garsanor.messenger.data.DeviceKeyHealth
import ru.garsanor.messenger.data.DeviceVerificationUiState
import ru.garsanor.messenger.data.GroupCallAccess
import ru.garsanor.messenger.data.KeyBackupUiState
import ru.garsanor.messenger.data.MatrixCallWidgetSession

/**
 * Every field has a default, so the no-argument constructor gives a starting state: restoring and
 * hasMoreHistory are true, lists, maps and sets are empty, and profileName is empty with
 * profileLoaded false. Related flags and values, such as profileLoading and profileLoaded or the
 * three videoPreview fields, are separate properties, so a copy that sets one leaves the others
 * unchanged.
 */
data class MessengerUiState(
    val restoring: Boolean = true,
    val incomingCallError: String? = null,
    val answeringIncomingCall: Boolean = false,
    val incomingCallOpening: IncomingCallOpening? = null,
    val savedSessionRestoreError: String? = null,
    val busy: Boolean = false,
    val userId: String? = null,
    val rooms: List<ChatRoom> = emptyList(),
    val roomListLoaded: Boolean = false,
    val roomListError: String? = null,
    val activeRoom: ChatRoom? = null,
    val groupCallAccess: GroupCallAccess? = null,
    val groupCallSettingsBusy: Boolean = false,
    val composerDrafts: Map<String, String> = emptyMap(),
    val composerDraftRevisions: Map<String, Long> = emptyMap(),
    val typing: ChatTypingState? = null,
    val timelineReadyRoomId: String? = null,
    val sendingMessage: Boolean = false,
    val messages: List<ChatMessage> = emptyList(),
    val loadingOlderMessages: Boolean = false,
    val hasMoreHistory: Boolean = true,
    val olderMessagesError: String? = null,
    val contacts: List<ChatContact> = emptyList(),
    val deviceVerification: DeviceVerificationUiState = DeviceVerificationUiState(),
    val keyBackup: KeyBackupUiState = KeyBackupUiState(),
    val attachmentStatus: String? = null,
    val audioPlayback: AudioPlaybackUiState = AudioPlaybackUiState(),
    val profileName: String = "",
    val profileAvatar: Bitmap? = null,
    val profileLoading: Boolean = false,
    val profileLoaded: Boolean = false,
    val deviceKeyHealth: DeviceKeyHealth = DeviceKeyHealth.UNKNOWN,
    val checkingDeviceKeys: Boolean = false,
    val syncState: SyncServiceState? = null,
    val reconnectingSync: Boolean = false,
    val profileSaving: Boolean = false,
    val imagePreviews: Map<String, Bitmap> = emptyMap(),
    val imagePreviewLoadingIds: Set<String> = emptySet(),
    val videoPreviewMessageId: String? = null,
    val videoPreviewPath: String? = null,
    val videoPreviewLoadingMessageId: String? = null,
    val recordingVoice: Boolean = false,
    val voiceDurationSeconds: Int = 0,
    val callSession: MatrixCallWidgetSession? = null,
    val searching: Boolean = false,
    val error: String? = null
)
