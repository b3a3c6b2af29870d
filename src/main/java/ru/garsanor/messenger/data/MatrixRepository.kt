/*
 * Holds one signed-in Matrix account at a time and turns SDK callbacks into StateFlows the UI
 * reads: rooms, sync state, the open room's typing, audio playback, key backup and device
 * verification. Sign-in, restore and sign-out run under sessionMutex on the IO dispatcher.
 * startSync ties sync, room list and listeners to a freshly bumped roomInfoGeneration, and
 * stopSessionLocked bumps it again so late callbacks from the old client are dropped. Room list
 * diffs update roomListRooms and signal a conflated channel that one coroutine drains into
 * publishRooms, while one timeline at a time is open under timelineMutex. Pushed or synced events
 * are judged by resolvePushNotification and resolveCall, and a ringing call is watched until the
 * caller leaves or the account joins.
 */
package ru.garsanor.messenger.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.telecom.DisconnectCause
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.AudioInfo
import org.matrix.rustcomponents.sdk.BackupState
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.EditedContent
import org.matrix.rustcomponents.sdk.EmbeddedEventDetails
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.FileInfo
import org.matrix.rustcomponents.sdk.ImageInfo
import org.matrix.rustcomponents.sdk.InReplyToDetails
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.MediaSource
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MessageLikeEventContent
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.NotificationEvent
import org.matrix.rustcomponents.sdk.NotificationProcessSetup
import org.matrix.rustcomponents.sdk.NotificationStatus
import org.matrix.rustcomponents.sdk.ProfileDetails
import org.matrix.rustcomponents.sdk.ReceiptType
import org.matrix.rustcomponents.sdk.RecoveryState
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomListEntriesDynamicFilterKind
import org.matrix.rustcomponents.sdk.RoomListEntriesListener
import org.matrix.rustcomponents.sdk.RoomListEntriesUpdate
import org.matrix.rustcomponents.sdk.RoomListEntriesWithDynamicAdaptersResult
import org.matrix.rustcomponents.sdk.RoomListLoadingState
import org.matrix.rustcomponents.sdk.RtcNotificationType
import org.matrix.rustcomponents.sdk.SessionVerificationController
import org.matrix.rustcomponents.sdk.SessionVerificationControllerDelegate
import org.matrix.rustcomponents.sdk.SessionVerificationData
import org.matrix.rustcomponents.sdk.SessionVerificationRequestDetails
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.SyncServiceStateObserver
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineEventContent
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.UploadParameters
import org.matrix.rustcomponents.sdk.UploadSource
import org.matrix.rustcomponents.sdk.VideoInfo
import org.matrix.rustcomponents.sdk.messageEventContentFromMarkdown
import ru.garsanor.messenger.notifications.AndroidPushNotifications
import ru.garsanor.messenger.notifications.CallResolutionDiagnostics
import ru.garsanor.messenger.notifications.IncomingCallStore
import ru.garsanor.messenger.notifications.ResolvedPushNotification
import ru.garsanor.messenger.notifications.VerifiedIncomingCall
import uniffi.ruma_events.StateEventType

/**
 * The app's data layer over the Matrix SDK: one signed-in account, its sync, room list, the open
 * room's timeline, media, keys and calls. Most files beside this one are its extensions and use
 * the internal members below.
 */
class MatrixRepository(context: Context) {
    /**
     * The application context, not the caller's, so keeping it for the repository's lifetime holds
     * no Activity. Every file path, content resolver, system service and diagnostics call below
     * goes through it.
     */
    val appContext: Context = context.applicationContext

    /**
     * Encrypted record of the saved session together with the store id it is bound to. login
     * writes it after a successful sign-in, logout clears it, and clientForAccount reads its
     * userId to see which account is saved.
     */
    internal val vault = SessionVault(File(appContext.filesDir, "matrix/session.enc"))

    /** Serializes sign-in, restore and sign-out, so only one client is ever being built. */
    internal val sessionMutex = Mutex()

    /** Set only once a client is signed in and syncing; replaced or cleared under [sessionMutex]. */
    @Volatile
    var client: Client? = null
        /**
         * Only code in this module may publish or clear the client. Readers elsewhere see it
         * through the volatile field without taking sessionMutex.
         */
        internal set

    /**
     * Sync service of the current client, set at the very end of startSync once its listeners and
     * room list are attached, and stopped and cleared by stopSessionLocked. retrySync,
     * resolvePushNotification and watchPendingIncomingCall treat null as "sync not ready".
     */
    @Volatile
    internal var syncService: SyncService? = null

    /** Work that outlives a screen: room list updates, verification callbacks, call cleanup. */
    internal val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Proof that a caller opened a room's timeline; a newer open makes an older lease stale. */
    class TimelineLease internal constructor(val roomId: String, internal val generation: Long)

    /** The room subscriptions that calls and the open timeline share for one client. */
    internal class CallRoomBinding(val client: Client, val subscriptions: CallRoomSubscriptions)

    /**
     * Pairs the shared subscriptions with the exact client object they were built for.
     * callSubscriptionsFor reuses it only while that client is the same instance, and
     * stopSessionLocked shuts the subscriptions down and clears it.
     */
    @Volatile
    internal var callRoomBinding: CallRoomBinding? = null

    // ---- Sync and room list state ----
    private val syncHandles = mutableListOf<TaskHandle>()
    /**
     * The coroutine that drains roomListChanged into publishRooms; cancelled and cleared when the
     * session stops.
     */
    private var roomListJob: Job? = null
    /**
     * The entries result of the running room list; set in startRoomList and cleared when the
     * session stops.
     */
    private var roomListEntries: RoomListEntriesWithDynamicAdaptersResult? = null

    /** The SDK's room list in its own order, kept in step with the entries diffs. */
    private val roomListRooms = mutableListOf<Room>()
    /**
     * Conflated, so any number of diffs arriving while publishRooms runs collapse into one pending
     * signal and one more rebuild. trySend never suspends, and because each rebuild copies the
     * latest list, a merged signal loses no rooms.
     */
    private val roomListChanged = Channel<Unit>(Channel.CONFLATED)

    /** Bumped whenever the account's sync starts or stops; keys per-account caches. */
    @Volatile
    internal var roomInfoGeneration = 0L

    /** "generation:roomId" -> whether the room is a channel, for rooms whose type is known. */
    internal val roomChannelTypes = ConcurrentHashMap<String, Boolean>()
    /**
     * Keyed the same "generation:roomId" way as roomChannelTypes and written only for channels:
     * true when this account's power level reaches the level required for m.room.message.
     */
    private val roomPostPermissions = ConcurrentHashMap<String, Boolean>()
    /**
     * Keys whose type lookup threw. publishRooms does not retry them and marks their rooms with
     * roomTypeError until retryRoomTypes empties the set.
     */
    private val roomTypeFailures = ConcurrentHashMap.newKeySet<String>()
    /**
     * Decoded avatars by their media URL, each already downsampled to AVATAR_SIZE. Entries are
     * removed only when the session stops.
     */
    private val avatarCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Room id to latest message; publishRooms replaces the whole map on each rebuild rather than
     * merging into it.
     */
    internal val mutableRoomLatestMessages = MutableStateFlow<Map<String, ChatRoomLatestMessage>>(emptyMap())
    /**
     * The boolean is whether the room list has loaded; it starts false and publishRooms always
     * sets it true.
     */
    private val mutableRooms = MutableStateFlow(ChatRoomSnapshot(emptyList(), false))
    val rooms: StateFlow<ChatRoomSnapshot> = mutableRooms.asStateFlow()
    /**
     * Last room list error in user-facing form; null when there is none. publishRooms sets it from
     * failed type lookups, and retrySync and retryRoomTypes clear it.
     */
    private val mutableRoomListError = MutableStateFlow<String?>(null)
    val roomListError: StateFlow<String?> = mutableRoomListError.asStateFlow()
    /**
     * Null until the sync service's first state update and again after sign-out; updates from an
     * older generation are not published.
     */
    private val mutableSyncState = MutableStateFlow<SyncServiceState?>(null)
    val syncState: StateFlow<SyncServiceState?> = mutableSyncState.asStateFlow()

    // ---- Timeline state (guarded by timelineMutex) ----
    internal val timelineMutex = Mutex()
    /**
     * Incremented on every openTimeline and on sign-out. Leases and listeners keep the value they
     * were created with, so any mismatch marks them stale.
     */
    @Volatile
    internal var timelineGeneration = 0L
    /**
     * Room of the open timeline, or null when none is open; loadOlderMessages, withTimeline and
     * sendHandleOf act on the open timeline only when the room ids match.
     */
    @Volatile
    internal var activeTimelineRoomId: String? = null
    /**
     * The open timeline, destroyed and set to null by clearTimelineLocked; read only while
     * timelineMutex is held.
     */
    private var activeTimeline: Timeline? = null
    /**
     * The same synchronized list the timeline listener fills on an SDK thread; sendHandleOf copies
     * it under its own lock to find a local echo.
     */
    private var activeTimelineItems: MutableList<TimelineItem>? = null
    /**
     * Everything to close when the timeline is cleared: the call subscription lease, the timeline
     * listener and the typing listener.
     */
    private val activeTimelineHandles = mutableListOf<AutoCloseable>()
    /**
     * Set to an empty typing state for the room when its timeline opens and back to null when it
     * is cleared.
     */
    internal val mutableTyping = MutableStateFlow<ChatTypingState?>(null)
    val typing: StateFlow<ChatTypingState?> = mutableTyping.asStateFlow()

    // ---- Audio playback (main thread) ----
    internal var audioPlayer: MediaPlayer? = null
    /**
     * The staged file behind the current player; releaseAudioPlayer deletes it together with the
     * player.
     */
    internal var audioPlaybackFile: File? = null
    /**
     * Incremented by each new playback request and by stopAudio. Staging results, progress ticks
     * and failures that carry an older value no longer match and are ignored.
     */
    @Volatile
    internal var audioPlaybackGeneration = 0L
    /**
     * Kept across messages, so a rate chosen for one audio message also applies to the next one.
     */
    internal var preferredAudioPlaybackRate = 1.0f
    /**
     * The background download or staging of the message being prepared; stopAudio cancels it.
     */
    private var audioStagingJob: Job? = null
    /**
     * Posts to the main thread; progress ticks are posted with AUDIO_PROGRESS_TOKEN so they can be
     * removed in one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val mutableAudioPlayback = MutableStateFlow(AudioPlaybackUiState())
    val audioPlayback: StateFlow<AudioPlaybackUiState> = mutableAudioPlayback.asStateFlow()

    /** Staged media lives here; files left by an earlier process are removed before first use. */
    internal val playbackCacheDirectory: Deferred<File> = backgroundScope.async(start = CoroutineStart.LAZY) {
        // With a lazy start, the block runs only when the directory is first awaited and only once
        // per repository. It deletes the directory's direct entries and then recreates the
        // directory.
        File(appContext.cacheDir, "playback").also { directory ->
            directory.listFiles()?.forEach { it.delete() }
            directory.mkdirs()
        }
    }

    // ---- Keys ----
    internal val mutableKeyBackup = MutableStateFlow(KeyBackupUiState())
    /**
     * Key backup state for the UI; refreshKeyBackup and createKeyBackup write it, and sign-out
     * resets it.
     */
    val keyBackup: StateFlow<KeyBackupUiState> = mutableKeyBackup.asStateFlow()
    internal val mutableVerification = MutableStateFlow(DeviceVerificationUiState())
    /**
     * Device verification state for the UI; VerificationDelegate callbacks and the verification
     * steps below write it.
     */
    val verification: StateFlow<DeviceVerificationUiState> = mutableVerification.asStateFlow()
    /**
     * Guards verificationController, so only one controller is created and given a delegate per
     * client.
     */
    private val verificationMutex = Mutex()
    /**
     * The verification controller paired with the client it was obtained from, so a controller
     * belonging to a replaced client is never reused.
     */
    private var verificationController: Pair<Client, SessionVerificationController>? = null

    // =====================================================================================
    // Session
    // =====================================================================================

    /**
     * Restores the saved session. Returns null when nothing is saved; any failure after a session
     * was found is reported as [SavedSessionConnectionException] so the user can retry.
     */
    suspend fun restoreSession(): String? {
        // start may return null, so every phase, outcome and finish call on the trace is
        // null-safe.
        val trace = SessionRestoreDiagnostics.start(appContext)
        try {
            // The whole restore holds sessionMutex, so it cannot interleave with login or logout
            // building or tearing down a client.
            return sessionMutex.withLock {
                trace?.phase(SessionRestoreDiagnostics.Phase.IO_DISPATCH)
                withContext(Dispatchers.IO) { restoreSessionUnlocked(trace) }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is recorded in the trace and rethrown unchanged instead of being
            // wrapped.
            trace?.outcome = SessionRestoreDiagnostics.Outcome.CANCELLED
            throw cancelled
        } catch (error: Throwable) {
            // Any other failure becomes one SavedSessionConnectionException, unless it already is
            // one, so callers handle a single type for every restore error.
            throw error as? SavedSessionConnectionException ?: SavedSessionConnectionException(error)
        } finally {
            // The trace is finished on success, failure and cancellation alike.
            trace?.finish()
        }
    }

    /**
     * Signs in with login and password, saves the session with a fresh store and starts sync.
     * Nothing is saved when the login fails; a sync failure after saving is a
     * [SavedSessionConnectionException] (restoreSession retries it).
     */
    suspend fun login(username: String, password: String): String {
        // Only the login is trimmed; the password is used exactly as typed. require throws
        // IllegalArgumentException, whose Russian message toUserMessage shows unchanged.
        val user = username.trim()
        require(user.isNotEmpty()) { "Введи логин." }
        require(password.isNotEmpty()) { "Введи пароль." }
        // Login holds the same mutex as restore and logout, so the client == null check below and
        // the later assignment happen without another session operation in between.
        return sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                // A second sign-in while one account is active fails here with
                // IllegalStateException before any store is created.
                check(client == null) { "Сначала выйди из текущего аккаунта." }
                // Each sign-in gets a fresh store id, so its data and cache directories are never
                // shared with an earlier session.
                val storeId = UUID.randomUUID().toString()
                // createClient creates both directories for this id before building, so the
                // cleanup below always has directories to remove.
                val newClient = createClient(storeId)
                try {
                    try {
                        // The login name is passed already trimmed, and null is given for the last
                        // argument.
                        newClient.login(user, password, "РЯДОМ Android", null)
                    } catch (rejected: ClientException.MatrixApi) {
                        // Only M_FORBIDDEN becomes an IllegalArgumentException with a
                        // wrong-credentials message; toUserMessage shows that message because it
                        // contains Cyrillic. Every other Matrix error is rethrown as it came.
                        if (rejected.code == "M_FORBIDDEN") throw IllegalArgumentException("Неверный логин или пароль.", rejected)
                        throw rejected
                    }
                    // The session is written only after the server accepted the login, together
                    // with the store id it belongs to.
                    vault.save(newClient.session(), storeId)
                } catch (error: Throwable) {
                    // If login or saving fails, the client is closed and both fresh directories
                    // are deleted, so the failed attempt leaves no store behind.
                    runCatching { newClient.close() }
                    storeDirectory(storeId).deleteRecursively()
                    cacheDirectory(storeId).deleteRecursively()
                    throw error
                }
                // From here on the session is saved, so a sync failure keeps the directories;
                // restoreSession can later pick up the saved session.
                try {
                    startSync(newClient)
                } catch (error: Throwable) {
                    runCatching { newClient.close() }
                    // Cancellation passes through as is; every other sync error is wrapped so the
                    // UI offers a retry of the saved session.
                    if (error is CancellationException) throw error
                    throw SavedSessionConnectionException(error)
                }
                // The client is published only after sync started, so readers of client never see
                // a signed-in account without sync.
                client = newClient
                // Returns the user id of the signed-in account.
                newClient.userId()
            }
        }
    }

    /**
     * Creates the account with an invitation at the account service, then signs in with it.
     * [inviteCode] may be the raw code or a whole invite link.
     */
    suspend fun registerWithInvite(inviteCode: String, username: String, password: String): String {
        // registrationInviteFromInput turns the input into the invite value; an empty result stops
        // here before any network call.
        val invite = registrationInviteFromInput(inviteCode)
        require(invite.isNotEmpty()) { "Введи код приглашения." }
        val user = username.trim()
        require(user.isNotEmpty()) { "Введи логин." }
        require(password.isNotEmpty()) { "Введи пароль." }
        // Checked before the account service is asked, so an invitation is not spent in vain.
        check(client == null) { "Сначала выйди из текущего аккаунта." }
        // The registration request is plain HTTP to the account service and runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            // No token is sent: the account does not exist yet, and the invite in the body is what
            // the service checks.
            val response = httpJson(
                url = "${ServerAddresses.accountService.trimEnd('/')}/api/register",
                method = "POST",
                token = null,
                body = JSONObject().put("invite", invite).put("username", user).put("password", password),
            )
            // Any non-2xx status is an error. A blank account_code counts as none. For example,
            // status 429 without a code gives the generic "too many attempts" text, while code
            // rate_limited with Retry-After 30 names 30 seconds.
            if (response.status !in 200..299) {
                val code = response.json?.optString("account_code")?.takeIf(String::isNotBlank)
                throw AccountServiceException(
                    accountServiceMessage(response.status, code, response.retryAfterSeconds),
                    response.status,
                    response.retryAfterSeconds,
                    code,
                )
            }
        }
        // On success the new credentials go through login, which takes sessionMutex itself and
        // saves and starts the session.
        return login(user, password)
    }

    /**
     * Signs out on the server (best effort), removes the push registration, stops sync and
     * deletes the saved session, its store and the temporary recovery key.
     */
    suspend fun logout() {
        // Logout holds sessionMutex for the whole teardown, so no restore or login can build a
        // client halfway through it.
        sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                // Captured before stopSessionLocked sets client to null, so the server logout, key
                // cleanup and close below still have the client.
                val active = client
                // Read only for its store id; if the record cannot be read, stored is null and the
                // store directories are kept.
                val stored = runCatching { vault.loadStoredSession() }.getOrNull()
                // Pushers are removed while the saved session still holds the token they need.
                runCatching { AndroidPushNotifications.unregister(appContext) }
                // Sync, listeners, timeline, calls and UI state are torn down before the server
                // logout.
                stopSessionLocked()
                if (active != null) {
                    // Each step is wrapped on its own, so a failed server logout or close does not
                    // stop the local cleanup that follows.
                    runCatching { active.logout() }
                    // Removes the temporary recovery key file of this account, if one is pending.
                    runCatching { recoveryKeyVault(active.userId()).clear() }
                    runCatching { active.close() }
                }
                // The saved session is cleared even when there was no active client, for example
                // after a failed restore.
                vault.clear()
                stored?.storeId?.let { storeId ->
                    storeDirectory(storeId).deleteRecursively()
                    cacheDirectory(storeId).deleteRecursively()
                }
            }
        }
    }

    /** Restarts sync after an error; with no client yet, it retries the saved session instead. */
    suspend fun retrySync() {
        // Reads syncService once so the null check and the start below use the same instance.
        val sync = syncService
        // With no client or no sync service there is nothing to restart, so the saved session is
        // restored instead.
        if (client == null || sync == null) {
            restoreSession()
            return
        }
        // The error is cleared only after start returns without throwing; a failure leaves the old
        // error shown and propagates.
        withContext(Dispatchers.IO) { sync.start() }
        mutableRoomListError.value = null
    }

    /**
     * Builds a client but neither logs it in nor publishes it; callers decide what happens to it.
     */
    internal suspend fun createClient(storeId: String?): Client = withContext(Dispatchers.IO) {
        // A record without a store binding keeps using the store shared by earlier versions.
        val store = storeId ?: "default"
        // Both directories are created before the builder gets their absolute paths; apply returns
        // the same File.
        val data = storeDirectory(store).apply { mkdirs() }
        val cache = cacheDirectory(store).apply { mkdirs() }
        // Every client uses the homeserver from ServerAddresses and its own data and cache paths.
        ClientBuilder()
            .homeserverUrl(ServerAddresses.homeserver)
            .sessionPaths(data.absolutePath, cache.absolutePath)
            .build()
    }

    /**
     * Starts the sync service of [activeClient] with its room list, state, notification and
     * verification listeners. The caller publishes the client afterwards.
     */
    internal suspend fun startSync(activeClient: Client) {
        // finish builds the sync service for this client; it is not started until the listeners
        // below are attached.
        val sync = activeClient.syncService().finish()
        // Incremented under the same monitor stopSessionLocked uses. Each callback created here
        // captures the value and compares it before publishing.
        val generation = synchronized(this) { ++roomInfoGeneration }
        val handles = mutableListOf<TaskHandle>()
        try {
            // The state observer publishes only while its generation is current, so a stopped
            // client's late state cannot overwrite the new one.
            handles += sync.state(
                object : SyncServiceStateObserver {
                    override fun onUpdate(state: SyncServiceState) {
                        if (generation == roomInfoGeneration) mutableSyncState.value = state
                    }
                },
            )
            // Registered before sync starts, so the first synced call invites already reach the
            // listener.
            activeClient.registerNotificationHandler(IncomingCallSyncListener(activeClient.userId(), this))
            sync.start()
            // The room list is attached after sync.start and with the same generation.
            startRoomList(activeClient, sync, generation)
        } catch (error: Throwable) {
            // On any failure, handles collected so far are cancelled and sync stopped; the client
            // itself is closed by the caller.
            handles.forEach { runCatching { it.cancel() } }
            runCatching { sync.stop() }
            throw error
        }
        // Handles are recorded only after everything started, so stopSessionLocked cancels exactly
        // what a successful start created.
        synchronized(syncHandles) { syncHandles += handles }
        // syncService is set last, only once sync is running.
        syncService = sync
        // Incoming verification requests need the delegate before the user opens any screen.
        backgroundScope.launch { runCatching { verificationControllerFor(activeClient) } }
    }

    /**
     * The IllegalStateException carries a Russian sign-in message, which toUserMessage shows as
     * is.
     */
    fun requireClient(): Client = client ?: error("Сначала войди в аккаунт.")

    /** Tears down everything tied to the current client; the caller holds [sessionMutex]. */
    private suspend fun stopSessionLocked() {
        // Bumped first, so room list, sync state and other generation-checked callbacks arriving
        // during teardown are ignored.
        synchronized(this) { roomInfoGeneration += 1 }
        // Stops the coroutine that rebuilds the room list.
        roomListJob?.cancel()
        roomListJob = null
        // Cancels sync state, loading state and entries subscriptions; each failure is ignored so
        // the rest still run.
        synchronized(syncHandles) {
            syncHandles.forEach { runCatching { it.cancel() } }
            syncHandles.clear()
        }
        roomListEntries = null
        // Cleared under the same lock the entries listener uses.
        synchronized(roomListRooms) { roomListRooms.clear() }
        // Taking timelineMutex waits for any open or close in progress; the bump makes every
        // existing lease and listener stale.
        timelineMutex.withLock {
            timelineGeneration += 1
            clearTimelineLocked()
        }
        // Shuts down shared call subscriptions before sync stops.
        callRoomBinding?.subscriptions?.shutdown()
        callRoomBinding = null
        // Stop failures are ignored; the field is cleared regardless.
        syncService?.let { runCatching { it.stop() } }
        syncService = null
        // Detaches the delegate from the controller so later verification callbacks have no
        // listener.
        verificationMutex.withLock {
            verificationController?.second?.let { runCatching { it.setDelegate(null) } }
            verificationController = null
        }
        // The player belongs to the main thread; waiting for it here could block a caller on it.
        mainHandler.post { stopAudio() }
        // client is cleared only after all the teardown above.
        client = null
        // Caches are keyed by generation but are also emptied here so they do not grow across
        // accounts.
        roomChannelTypes.clear()
        roomPostPermissions.clear()
        roomTypeFailures.clear()
        avatarCache.clear()
        mutableRoomLatestMessages.value = emptyMap()
        // Every UI flow goes back to its initial value, so screens show a signed-out state.
        mutableRooms.value = ChatRoomSnapshot(emptyList(), false)
        mutableRoomListError.value = null
        mutableSyncState.value = null
        mutableKeyBackup.value = KeyBackupUiState()
        mutableVerification.value = DeviceVerificationUiState()
    }

    /**
     * Per-store data directory under the app's files directory; the id is a UUID from login, or
     * "default" for records saved without one.
     */
    private fun storeDirectory(storeId: String) = File(appContext.filesDir, "matrix/stores/$storeId")

    /**
     * Per-store cache directory, deleted together with the data directory on failed login and on
     * logout.
     */
    private fun cacheDirectory(storeId: String) = File(appContext.cacheDir, "matrix/$storeId")

    /**
     * A known account_code decides the message before the status does. Unknown codes fall back to
     * the status: 429 gives "try later", anything else a message with the status number, for
     * example 500.
     */
    private fun accountServiceMessage(status: Int, code: String?, retryAfterSeconds: Int): String = when (code) {
        "invite_invalid" -> "Код приглашения недействителен."
        "invite_used" -> "Это приглашение уже использовано."
        "username_taken" -> "Этот логин уже занят. Выбери другой."
        "weak_password" -> "Пароль слишком простой. Придумай длиннее."
        "invalid_username" -> "Логин: от 3 до 24 латинских букв, цифр и знаков . _ = -."
        "invalid_request" -> "Проверь код приглашения, логин и пароль."
        "rate_limited" -> if (retryAfterSeconds > 0) {
            "Слишком много попыток. Повтори через $retryAfterSeconds с."
        } else {
            "Слишком много попыток. Повтори позже."
        }
        else -> if (status == 429) {
            "Слишком много попыток. Повтори позже."
        } else {
            "Не удалось создать аккаунт. Код $status."
        }
    }

    // =====================================================================================
    // Rooms
    // =====================================================================================

    private suspend fun startRoomList(activeClient: Client, sync: SyncService, generation: Long) {
        // Uses the room list service of the sync service just started.
        val allRooms = sync.roomListService().allRooms()
        // The loading state is read once here for the initial loaded flag; its stream handle is
        // kept so it can be cancelled later.
        val loading = allRooms.loadingState(RoomsLoadingListener())
        // True only when the list already counts as loaded at subscription time; later publishes
        // always report loaded.
        val initiallyLoaded = loading.state is RoomListLoadingState.Loaded
        // Entries arrive as diffs against the SDK's list, in pages of ROOM_PAGE_SIZE.
        val entries = allRooms.entriesWithDynamicAdapters(
            ROOM_PAGE_SIZE,
            object : RoomListEntriesListener {
                override fun onUpdate(roomEntriesUpdate: List<RoomListEntriesUpdate>) {
                    // Called on an SDK thread; diffs for an older generation are dropped before
                    // touching the shared list.
                    if (generation != roomInfoGeneration) return
                    // The whole batch is applied under the list's lock and in the given order,
                    // because each diff indexes the result of the previous one.
                    synchronized(roomListRooms) { roomEntriesUpdate.forEach(::applyRoomListUpdate) }
                    // One signal per batch; the conflated channel merges bursts.
                    roomListChanged.trySend(Unit)
                }
            },
        )
        // Left rooms are filtered out by the SDK, so every room in the list is joined or invited.
        entries.controller().setFilter(RoomListEntriesDynamicFilterKind.NonLeft)
        // The stream handles are recorded so stopSessionLocked can cancel them.
        synchronized(syncHandles) {
            syncHandles += loading.stateStream
            syncHandles += entries.entriesStream()
        }
        // Kept for the running room list and cleared when the session stops.
        roomListEntries = entries
        // Published before the first diff arrives, so the UI sees an empty list with the initial
        // loaded flag instead of the previous account's rooms.
        mutableRooms.value = ChatRoomSnapshot(emptyList(), initiallyLoaded)
        // A single consumer rebuilds the snapshot, so publishes never run in parallel. The loop
        // ends on cancellation or when the generation changes.
        roomListJob = backgroundScope.launch {
            for (signal in roomListChanged) {
                if (generation != roomInfoGeneration) break
                try {
                    publishRooms(activeClient, generation)
                } catch (cancelled: CancellationException) {
                    // Cancellation ends the loop; other errors are shown and the loop waits for
                    // the next signal.
                    throw cancelled
                } catch (error: Throwable) {
                    // The error is published only if the generation is still current, so a failure
                    // for an old session is not shown.
                    if (generation == roomInfoGeneration) mutableRoomListError.value = toUserMessage(error)
                }
            }
        }
    }

    /**
     * Mirrors each SDK diff on roomListRooms; the caller holds the list's lock. Index diffs
     * outside the list are ignored, Insert at index == size appends, and Truncate to length 3 on a
     * list of 5 removes the last two.
     */
    private fun applyRoomListUpdate(update: RoomListEntriesUpdate) {
        val list = roomListRooms
        when (update) {
            is RoomListEntriesUpdate.Append -> list += update.values
            is RoomListEntriesUpdate.Clear -> list.clear()
            is RoomListEntriesUpdate.PushFront -> list.add(0, update.value)
            is RoomListEntriesUpdate.PushBack -> list += update.value
            is RoomListEntriesUpdate.PopFront -> if (list.isNotEmpty()) list.removeAt(0)
            is RoomListEntriesUpdate.PopBack -> if (list.isNotEmpty()) list.removeAt(list.lastIndex)
            is RoomListEntriesUpdate.Insert ->
                if (update.index.toInt() in 0..list.size) list.add(update.index.toInt(), update.value)
            is RoomListEntriesUpdate.Set ->
                if (update.index.toInt() in list.indices) list[update.index.toInt()] = update.value
            is RoomListEntriesUpdate.Remove ->
                if (update.index.toInt() in list.indices) list.removeAt(update.index.toInt())
            is RoomListEntriesUpdate.Truncate ->
                while (list.size > update.length.toInt()) list.removeAt(list.lastIndex)
            is RoomListEntriesUpdate.Reset -> {
                list.clear()
                list += update.values
            }
        }
    }

    /** Rebuilds the room list snapshot (types, latest messages, avatars) from the SDK's rooms. */
    private suspend fun publishRooms(activeClient: Client, generation: Long) {
        // Copied under the lock, so the slow rebuild below runs without blocking the SDK's diff
        // callback.
        val current = synchronized(roomListRooms) { roomListRooms.toList() }
        val latest = HashMap<String, ChatRoomLatestMessage>()
        // distinctBy keeps the first occurrence of each room id.
        val built = current.distinctBy { it.id() }.map { room ->
            val roomId = room.id()
            val info = room.roomInfo()
            latestMessageOf(room)?.let { latest[roomId] = it }
            val invited = info.membership == Membership.INVITED
            val direct = info.isDirect
            val typeKey = "$generation:$roomId"
            // The type lookup runs only for joined group rooms whose type is not yet known and has
            // not failed. It performs synchronous HTTP inside this rebuild.
            if (!invited && !direct && roomChannelTypes[typeKey] == null && typeKey !in roomTypeFailures) {
                loadRoomType(activeClient, generation, roomId)
            }
            // Direct rooms are never channels; null means the type is still unknown.
            val channel = if (direct) false else roomChannelTypes[typeKey]
            val message = latest[roomId]
            // canPost is true unless the room is a known channel, and a channel needs the stored
            // permission. roomTypeKnown holds for direct rooms, invitations and any room whose
            // lookup finished.
            ChatRoom(
                id = roomId,
                title = info.displayName?.takeIf(String::isNotBlank) ?: roomId,
                invited = invited,
                unreadCount = info.numUnreadMessages.toInt(),
                lastMessagePreview = message?.preview.orEmpty(),
                lastMessageTimestampMillis = message?.timestampMillis ?: 0L,
                call = ChatRoomCall(
                    active = info.hasRoomCall,
                    direct = direct,
                    participants = info.activeRoomCallParticipants,
                ),
                direct = direct,
                channel = channel == true,
                memberCount = info.joinedMembersCount.toInt(),
                canPost = channel != true || roomPostPermissions[typeKey] == true,
                roomTypeKnown = direct || invited || channel != null,
                roomTypeError = typeKey in roomTypeFailures,
                avatar = info.avatarUrl?.let { avatarBitmap(activeClient, it) },
            )
        }
        // Results built for a generation that ended meanwhile are thrown away.
        if (generation != roomInfoGeneration) return
        mutableRoomLatestMessages.value = latest
        // Rooms with no latest message have timestamp 0, so after invitations they sort last.
        mutableRooms.value = ChatRoomSnapshot(
            // Invitations first, then the most recent conversation.
            built.sortedWith(compareByDescending<ChatRoom> { it.invited }.thenByDescending { it.lastMessageTimestampMillis }),
            true,
        )
        // The error reflects the current failures only, so it clears on the first rebuild after
        // all lookups succeed.
        mutableRoomListError.value = if (built.any { it.roomTypeError }) {
            "Не удалось определить тип некоторых чатов. Повтори загрузку."
        } else {
            null
        }
    }

    /** Reads the channel marker and, for channels, whether this account may post. */
    private fun loadRoomType(activeClient: Client, generation: Long, roomId: String) {
        // Same generation-scoped key as in publishRooms, so results from an earlier sync do not
        // apply to this one.
        val key = "$generation:$roomId"
        try {
            // homeserverRequest returns null on 404, so a room without the channel state event
            // counts as a normal room.
            val channel = homeserverRequest(activeClient, "GET", roomStatePath(roomId, CHANNEL_EVENT_TYPE)) != null
            if (channel) {
                val levels = homeserverRequest(activeClient, "GET", roomStatePath(roomId, "m.room.power_levels")) ?: JSONObject()
                // Int.MIN_VALUE marks "no entry for this user"; then users_default applies. For
                // users {"@me:host": 50}, users_default 0 and no message entry with events_default
                // 0, 50 >= 0 allows posting.
                val own = levels.optJSONObject("users")?.optInt(activeClient.userId(), Int.MIN_VALUE)
                    ?.takeIf { it != Int.MIN_VALUE } ?: levels.optInt("users_default", 0)
                // The per-event level for m.room.message wins when present, otherwise
                // events_default, otherwise 0.
                val required = levels.optJSONObject("events")?.takeIf { it.has("m.room.message") }
                    ?.optInt("m.room.message") ?: levels.optInt("events_default", 0)
                roomPostPermissions[key] = own >= required
            }
            // The type is stored after the permission, so a room marked as channel already has its
            // permission entry.
            roomChannelTypes[key] = channel
            // A success clears an earlier failure for this key.
            roomTypeFailures.remove(key)
        } catch (error: IOException) {
            // Network and file errors mark the key failed; error statuses arrive as
            // IllegalStateException from homeserverRequest and are handled the same way.
            roomTypeFailures += key
        } catch (error: IllegalStateException) {
            roomTypeFailures += key
        }
    }

    /**
     * Clears all failures and the error, then signals a rebuild, which looks the types up again.
     */
    suspend fun retryRoomTypes() {
        roomTypeFailures.clear()
        mutableRoomListError.value = null
        roomListChanged.trySend(Unit)
    }

    /** Waits until a new channel is joined and encrypted here, then refreshes the room list. */
    internal suspend fun checkChannelAvailable(activeClient: Client, generation: Long, roomId: String): Boolean {
        // Whatever the outcome, the room list is asked to rebuild afterwards.
        val available = isChannelAvailable(activeClient, generation, roomId)
        roomListChanged.trySend(Unit)
        return available
    }

    /** Lets every member of a freshly created private room join its calls; false if it failed. */
    internal suspend fun tryEnableNewPrivateRoomCalls(activeClient: Client, roomId: String): Boolean = try {
        // Runs updateCallAccess with enabled = true. Cancellation propagates; any other failure
        // yields false.
        withContext(Dispatchers.IO) { updateCallAccess(activeClient, roomId, true).enabled }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        false
    }

    /** Accepts an invitation. */
    suspend fun joinRoom(roomId: String) {
        // The room handle is closed by use once join returns; a room the client no longer knows
        // fails with IllegalStateException.
        withContext(Dispatchers.IO) {
            val room = requireClient().getRoom(roomId) ?: error("Чат больше недоступен")
            room.use { it.join() }
        }
        // Signals a rebuild so the room leaves the invited state in the list.
        roomListChanged.trySend(Unit)
    }

    /**
     * Remote and local latest events produce a preview and timestamp; an invitation has a fixed
     * preview; other values give no latest message.
     */
    private suspend fun latestMessageOf(room: Room): ChatRoomLatestMessage? = when (val latest = room.latestEvent()) {
        is LatestEventValue.Remote -> ChatRoomLatestMessage(previewText(latest.content), latest.timestamp.toLong())
        is LatestEventValue.Local -> ChatRoomLatestMessage(previewText(latest.content), latest.timestamp.toLong())
        is LatestEventValue.RemoteInvite -> ChatRoomLatestMessage("Приглашение в чат", latest.timestamp.toLong())
        else -> null
    }

    /**
     * Failed downloads are not cached, so the next publish tries again.
     */
    private suspend fun avatarBitmap(activeClient: Client, url: String): Bitmap? {
        avatarCache[url]?.let { return it }
        val bitmap = runCatching { downloadBitmap(activeClient, url, AVATAR_SIZE) }.getOrNull() ?: return null
        avatarCache[url] = bitmap
        return bitmap
    }

    /**
     * The media source is closed whether or not the download succeeds.
     */
    private suspend fun downloadBitmap(activeClient: Client, url: String, maxSide: Int): Bitmap? {
        val source = MediaSource.fromUrl(url)
        val bytes = try {
            activeClient.getMediaContent(source)
        } finally {
            source.close()
        }
        try {
            // Reads the size first without allocating pixels; then the sample size doubles until
            // the longer side fits. For 1000 x 800 and maxSide 128: 1000, 500, 250, then 125 fits,
            // so the sample is 8.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Bytes that are not a decodable image give null instead of an exception.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            // The downloaded bytes are zeroed after decoding, whether or not decoding worked.
            bytes.fill(0)
        }
    }

    // =====================================================================================
    // Timeline
    // =====================================================================================

    /**
     * Opens [roomId]'s timeline; [onMessages] gets the whole message list (oldest first) on every
     * change until the lease is closed or another room is opened. The room is marked as read.
     */
    suspend fun openTimeline(roomId: String, onMessages: (List<ChatMessage>) -> Unit): TimelineLease =
        timelineMutex.withLock {
            // All timeline work runs on the IO dispatcher while holding timelineMutex.
            withContext(Dispatchers.IO) {
                // The generation is bumped and the old timeline cleared before anything new
                // exists, so the old listeners are stale before the new ones attach.
                timelineGeneration += 1
                clearTimelineLocked()
                val generation = timelineGeneration
                // If there is no client or room, the call fails with the previous timeline already
                // closed.
                val active = requireClient()
                val room = active.getRoom(roomId) ?: error("Чат больше недоступен")
                // The open room stays subscribed even when it scrolls out of the room list window.
                syncService?.let { sync ->
                    runCatching { callSubscriptionsFor(active, sync).acquire(roomId, CallRoomSubscriptions.Kind.TIMELINE) }
                        .getOrNull()?.let(activeTimelineHandles::add)
                }
                // The SDK timeline for this room; clearTimelineLocked destroys it later.
                val timeline = room.timeline()
                // Synchronized because the listener writes it on an SDK thread while sendHandleOf
                // copies it here.
                val items = java.util.Collections.synchronizedList(mutableListOf<TimelineItem>())
                activeTimelineRoomId = roomId
                activeTimeline = timeline
                activeTimelineItems = items
                mutableTyping.value = ChatTypingState(roomId)
                // The listener gets this open's generation, the shared item list and the own user
                // id to tell own messages and reactions apart.
                val timelineHandle = timeline.addListener(
                    TimelineUpdateListener(generation, this@MatrixRepository, onMessages, items, active.userId()),
                )
                // Each cancel is wrapped as AutoCloseable so clearTimelineLocked can close all
                // handles the same way.
                activeTimelineHandles += AutoCloseable { timelineHandle.cancel() }
                val typingHandle = room.subscribeToTypingNotifications(
                    TypingUpdateListener(generation, this@MatrixRepository, roomId),
                )
                activeTimelineHandles += AutoCloseable { typingHandle.cancel() }
                // Marking as read is best effort; a failure does not fail the open.
                runCatching { timeline.markAsRead(ReceiptType.READ) }
                // Signals a room list rebuild so the unread count of this room refreshes.
                roomListChanged.trySend(Unit)
                // The lease records this open's generation, which a later open or sign-out makes
                // stale.
                TimelineLease(roomId, generation)
            }
        }

    /** Loads a page of older messages; returns true while more history remains. */
    suspend fun loadOlderMessages(roomId: String): Boolean = withContext(Dispatchers.IO) {
        // The lock is held only to read the open timeline; pagination runs after it is released.
        val timeline = timelineMutex.withLock {
            activeTimeline?.takeIf { activeTimelineRoomId == roomId }
        } ?: error("Чат закрыт.")
        // paginateBackwards reports whether the start of the timeline was reached, so the negation
        // means more history remains.
        !timeline.paginateBackwards(OLDER_PAGE_SIZE)
    }

    /** Drops the open timeline and its listeners; the caller holds [timelineMutex]. */
    internal fun clearTimelineLocked() {
        // Handles are closed before the timeline is destroyed; each failure is ignored so one
        // failing close does not stop the rest.
        activeTimelineHandles.forEach { runCatching { it.close() } }
        activeTimelineHandles.clear()
        activeTimeline?.let { runCatching { it.destroy() } }
        activeTimeline = null
        activeTimelineItems = null
        activeTimelineRoomId = null
        // The typing flow goes back to null, so no stale typing state stays shown after the room
        // is closed.
        mutableTyping.value = null
    }

    /** Maps one timeline item to a message; returns null for items the chat does not show. */
    internal fun toChatMessage(item: TimelineItem, ownUserId: String): ChatMessage? {
        // Items that are not events give null and are left out of the chat.
        val event = item.asEvent() ?: return null
        var body: String
        var edited = false
        var attachment: ChatAttachment? = null
        var reactions = emptyList<ChatReaction>()
        var replyContext: ChatReplyTarget? = null
        var decryptionIssue = false
        var call: ChatCall? = null
        when (val content = event.content) {
            is TimelineItemContent.MsgLike -> {
                val msgLike = content.content
                // For each reaction key: how many senders used it and whether the own user is
                // among them.
                reactions = msgLike.reactions.map { reaction ->
                    ChatReaction(
                        key = reaction.key,
                        count = reaction.senders.size,
                        reactedByMe = reaction.senders.any { it.senderId == ownUserId },
                    )
                }
                // A reply quote is built only when the message is a reply.
                replyContext = msgLike.inReplyTo?.let(::replyTargetOf)
                when (val kind = msgLike.kind) {
                    is MsgLikeKind.Message -> {
                        // Edit state, attachment and body come from the message content; the body
                        // is taken as the SDK gives it.
                        edited = kind.content.isEdited
                        attachment = attachmentOf(kind.content.msgType)
                        body = kind.content.body
                    }
                    is MsgLikeKind.UnableToDecrypt -> {
                        // Undecryptable messages stay visible with a fixed text and the
                        // decryptionIssue flag.
                        body = "Не удалось расшифровать сообщение"
                        decryptionIssue = true
                    }
                    is MsgLikeKind.Redacted -> body = "Сообщение удалено"
                    else -> return null
                }
            }
            is TimelineItemContent.RtcNotification, is TimelineItemContent.CallInvite -> {
                // Call invites and RTC notifications appear as call entries with video left
                // unknown.
                body = "Звонок"
                call = ChatCall(video = null)
            }
            else -> return null
        }
        // A failed send can be retried; sent counts remote events and local echoes the SDK reports
        // as Sent.
        val sendState = event.localSendState
        val sendFailed = sendState is EventSendState.SendingFailed
        // canEdit excludes attachments. readByOtherCount leaves out the own user and the sender,
        // so receipts from me, the sender, X and Y count 2. Without a ready profile name,
        // "@user:host" is shown as "user".
        return ChatMessage(
            id = item.uniqueId().id,
            sender = event.sender,
            body = body,
            mine = event.isOwn,
            timestampMillis = event.timestamp.toLong(),
            eventOrTransactionId = event.eventOrTransactionId,
            eventId = (event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId,
            edited = edited,
            canEdit = event.isOwn && event.isEditable && attachment == null,
            canReply = event.canBeRepliedTo,
            sent = event.isRemote || sendState is EventSendState.Sent,
            sendFailed = sendFailed,
            canRetrySend = sendFailed,
            readByOtherCount = event.readReceipts.keys.count { it != ownUserId && it != event.sender },
            reactions = reactions,
            replyContext = replyContext,
            attachment = attachment,
            senderDisplayName = (event.senderProfile as? ProfileDetails.Ready)?.displayName?.takeIf(String::isNotBlank)
                ?: event.sender.removePrefix("@").substringBefore(':'),
            decryptionIssue = decryptionIssue,
            localEcho = !event.isRemote,
            call = call,
        )
    }

    /**
     * Without a loaded replied-to event, the quote keeps only the event id, an empty sender and a
     * placeholder text.
     */
    private fun replyTargetOf(details: InReplyToDetails): ChatReplyTarget {
        val embedded = details.event()
        return if (embedded is EmbeddedEventDetails.Ready) {
            // A blank preview falls back to a generic "message" text.
            ChatReplyTarget(details.eventId(), embedded.sender, previewText(embedded.content).ifBlank { "Сообщение" })
        } else {
            ChatReplyTarget(details.eventId(), "", "Сообщение недоступно")
        }
    }

    /**
     * The media source is serialized to JSON, so saveAttachment can rebuild it with
     * MediaSource.fromJson later. Missing mime types fall back to a default per kind.
     */
    private fun attachmentOf(type: MessageType): ChatAttachment? = when (type) {
        is MessageType.Image -> ChatAttachment(
            sourceJson = type.content.source.toJson(),
            fileName = type.content.filename,
            mimeType = type.content.info?.mimetype ?: "image/jpeg",
            kind = "image",
            sizeBytes = type.content.info?.size?.toLong(),
        )
        is MessageType.Video -> ChatAttachment(
            sourceJson = type.content.source.toJson(),
            fileName = type.content.filename,
            mimeType = type.content.info?.mimetype ?: "video/mp4",
            kind = "video",
            sizeBytes = type.content.info?.size?.toLong(),
            durationMillis = type.content.info?.duration?.toMillis(),
        )
        is MessageType.Audio -> ChatAttachment(
            sourceJson = type.content.source.toJson(),
            fileName = type.content.filename,
            mimeType = type.content.info?.mimetype ?: "audio/mp4",
            kind = "audio",
            sizeBytes = type.content.info?.size?.toLong(),
            durationMillis = type.content.info?.duration?.toMillis(),
            voice = type.content.voice != null,
        )
        is MessageType.File -> ChatAttachment(
            sourceJson = type.content.source.toJson(),
            fileName = type.content.filename,
            mimeType = type.content.info?.mimetype ?: "application/octet-stream",
            kind = "file",
            sizeBytes = type.content.info?.size?.toLong(),
        )
        else -> null
    }

    /** One-line text for room previews and reply quotes. */
    private fun previewText(content: TimelineItemContent): String = when (content) {
        is TimelineItemContent.MsgLike -> when (val kind = content.content.kind) {
            is MsgLikeKind.Message -> when (val type = kind.content.msgType) {
                is MessageType.Image -> "Фото"
                is MessageType.Video -> "Видео"
                is MessageType.Audio -> if (type.content.voice != null) {
                    "Голосовое сообщение"
                } else {
                    "Аудио"
                }
                is MessageType.File -> "Файл"
                else -> kind.content.body
            }
            is MsgLikeKind.UnableToDecrypt -> "Зашифрованное сообщение"
            is MsgLikeKind.Redacted -> "Сообщение удалено"
            else -> ""
        }
        is TimelineItemContent.RtcNotification, is TimelineItemContent.CallInvite -> "Звонок"
        else -> ""
    }.lineSequence().firstOrNull().orEmpty().take(200)

    /** Runs [action] on the open timeline of [roomId], or on a temporary one for another room. */
    private suspend fun <T> withTimeline(roomId: String, action: suspend (Timeline) -> T): T = withContext(Dispatchers.IO) {
        // The lock is held only to read the open timeline; the action runs outside it, so long
        // sends do not block opening or closing a room.
        val open = timelineMutex.withLock { activeTimeline?.takeIf { activeTimelineRoomId == roomId } }
        // For the open room the action uses its live timeline, which is not destroyed afterwards.
        if (open != null) return@withContext action(open)
        // Another room gets a temporary timeline that is destroyed after the action, even when it
        // throws.
        val room = requireClient().getRoom(roomId) ?: error("Чат больше недоступен")
        val timeline = room.timeline()
        try {
            action(timeline)
        } finally {
            runCatching { timeline.destroy() }
        }
    }

    /**
     * Text is trimmed and sent as Markdown; blank text fails before any timeline is used.
     */
    suspend fun sendText(roomId: String, text: String) {
        val body = text.trim()
        require(body.isNotEmpty()) { "Сообщение пустое." }
        withTimeline(roomId) { it.send(messageEventContentFromMarkdown(body)) }
    }

    /**
     * Same trimming and Markdown as sendText, with the reply target given by event id.
     */
    suspend fun sendReply(roomId: String, text: String, replyToEventId: String) {
        val body = text.trim()
        require(body.isNotEmpty()) { "Сообщение пустое." }
        withTimeline(roomId) { it.sendReply(messageEventContentFromMarkdown(body), replyToEventId) }
    }

    /**
     * canEdit comes from toChatMessage: only own, editable messages without an attachment.
     */
    suspend fun editMessage(roomId: String, message: ChatMessage, text: String) {
        val body = text.trim()
        require(body.isNotEmpty()) { "Сообщение пустое." }
        require(message.canEdit) { "Это сообщение нельзя изменить." }
        withTimeline(roomId) {
            it.edit(message.eventOrTransactionId, EditedContent.RoomMessage(messageEventContentFromMarkdown(body)))
        }
    }

    /**
     * Redacts by event or transaction id, so a local echo can be removed too; no reason is sent.
     */
    suspend fun deleteMessage(roomId: String, message: ChatMessage) {
        withTimeline(roomId) { it.redactEvent(message.eventOrTransactionId, null) }
    }

    /**
     * Toggles: the same key adds a reaction or removes an existing own one.
     */
    suspend fun toggleReaction(roomId: String, message: ChatMessage, key: String) {
        require(key.isNotBlank()) { "Выбери реакцию." }
        withTimeline(roomId) { it.toggleReaction(message.eventOrTransactionId, key) }
    }

    /**
     * Works only on a local echo of the open room; sendHandleOf fails otherwise.
     */
    suspend fun retrySend(roomId: String, message: ChatMessage) {
        sendHandleOf(roomId, message).tryResend()
    }

    /**
     * Aborts a still-pending local echo the same way retrySend finds it.
     */
    suspend fun abortSend(roomId: String, message: ChatMessage) {
        sendHandleOf(roomId, message).abort()
    }

    /** The send queue handle of a local echo in the open timeline. */
    private suspend fun sendHandleOf(roomId: String, message: ChatMessage) = timelineMutex.withLock {
        // Only the open room's items are searched; another room fails with "chat closed".
        check(activeTimelineRoomId == roomId) { "Чат закрыт." }
        // The listener changes the list on an SDK thread; each change holds the list's lock.
        val items = activeTimelineItems ?: error("Чат закрыт.")
        // Copied under the list's lock so iteration does not race the listener's changes.
        val snapshot = synchronized(items) { items.toList() }
        // Only local echoes have a send handle; a message already sent gives null and fails with
        // IllegalStateException.
        snapshot.firstNotNullOfOrNull { item ->
            item.asEvent()?.takeIf { it.eventOrTransactionId == message.eventOrTransactionId }
        }?.lazyProvider?.getSendHandle() ?: error("Сообщение уже отправлено.")
    }

    // =====================================================================================
    // Attachments and voice
    // =====================================================================================

    /** Sends one picked file as an image, video, audio or file message. */
    suspend fun sendAttachment(roomId: String, uri: Uri) {
        // Reading, sizing and sending all run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val resolver = appContext.contentResolver
            // Display name from the content provider, else the last URI path segment, else "file".
            val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }?.takeIf(String::isNotBlank) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            // The resolver's type wins; otherwise it is guessed from the file extension.
            val mimeType = resolver.getType(uri) ?: mimeTypeFromName(fileName)
            // readLimited throws IllegalArgumentException once the file passes
            // MAX_ATTACHMENT_BYTES; a stream that cannot be opened fails with
            // IllegalStateException.
            val bytes = resolver.openInputStream(uri)?.use { readLimited(it, MAX_ATTACHMENT_BYTES) }
                ?: error("Не удалось открыть файл.")
            // Empty files are rejected before sending.
            require(bytes.isNotEmpty()) { "Файл пустой." }
            sendMedia(roomId, bytes, fileName, mimeType, voiceDurationMillis = null)
        }
    }

    /** Sends a recorded voice message; the recording file is deleted afterwards. */
    suspend fun sendVoiceMessage(roomId: String, file: File, durationMillis: Long) {
        // The recording file is deleted in finally, so it goes away after success, failure or
        // cancellation.
        withContext(Dispatchers.IO) {
            try {
                val bytes = file.inputStream().use { readLimited(it, MAX_ATTACHMENT_BYTES) }
                require(bytes.isNotEmpty()) { "Голосовое сообщение пустое." }
                // A negative duration is sent as 0.
                sendMedia(roomId, bytes, "voice-message.m4a", "audio/mp4", voiceDurationMillis = durationMillis.coerceAtLeast(0))
            } finally {
                file.delete()
            }
        }
    }

    /**
     * Picks the send call by kind: a voice duration first, then the mime type prefix, else a plain
     * file.
     */
    private suspend fun sendMedia(roomId: String, bytes: ByteArray, fileName: String, mimeType: String, voiceDurationMillis: Long?) {
        // The byte count doubles as the size in every info object below.
        val size = bytes.size.toULong()
        // Sent without caption, mentions or reply target.
        val params = UploadParameters(
            source = UploadSource.Data(bytes, fileName),
            caption = null,
            formattedCaption = null,
            mentions = null,
            inReplyTo = null,
        )
        withTimeline(roomId) { timeline ->
            val handle = when {
                // A voice message is sent as voice whatever its mime type.
                voiceDurationMillis != null -> timeline.sendVoiceMessage(
                    params,
                    AudioInfo(duration = Duration.ofMillis(voiceDurationMillis), size = size, mimetype = mimeType),
                    emptyList(),
                )
                // The image size is read without decoding pixels; a zero or negative dimension is
                // sent as unknown.
                mimeType.startsWith("image/") -> {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    timeline.sendImage(
                        params,
                        null,
                        ImageInfo(
                            height = bounds.outHeight.takeIf { it > 0 }?.toULong(),
                            width = bounds.outWidth.takeIf { it > 0 }?.toULong(),
                            mimetype = mimeType,
                            size = size,
                            thumbnailInfo = null,
                            thumbnailSource = null,
                            blurhash = null,
                            isAnimated = null,
                        ),
                    )
                }
                // Videos are sent without duration or dimensions.
                mimeType.startsWith("video/") -> timeline.sendVideo(
                    params,
                    null,
                    VideoInfo(
                        duration = null,
                        height = null,
                        width = null,
                        mimetype = mimeType,
                        size = size,
                        thumbnailInfo = null,
                        thumbnailSource = null,
                        blurhash = null,
                    ),
                )
                mimeType.startsWith("audio/") -> timeline.sendAudio(
                    params,
                    AudioInfo(duration = null, size = size, mimetype = mimeType),
                )
                else -> timeline.sendFile(
                    params,
                    FileInfo(mimetype = mimeType, size = size, thumbnailInfo = null, thumbnailSource = null),
                )
            }
            // join waits for the send handle, so the call returns only after the media send ended.
            handle.join()
        }
    }

    /** Downloads an attachment and writes it to the document the user chose. */
    suspend fun saveAttachment(attachment: ChatAttachment, target: Uri) {
        // Download and write run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val source = MediaSource.fromJson(attachment.sourceJson)
            val bytes = try {
                requireClient().getMediaContent(source)
            } finally {
                source.close()
            }
            try {
                // Mode "wt" truncates the chosen document before writing, so no old bytes remain
                // after a shorter file.
                val output = appContext.contentResolver.openOutputStream(target, "wt")
                    ?: error("Не удалось открыть выбранный файл.")
                output.use { it.write(bytes) }
            } finally {
                // The downloaded bytes are zeroed after writing, whether or not the write
                // succeeded.
                bytes.fill(0)
            }
        }
    }

    /** A file extension that lets the video player recognize the staged preview. */
    internal fun videoPreviewExtension(attachment: ChatAttachment): String {
        // Parameters and case are ignored: "Video/MP4; codecs=x" gives ".mp4".
        when (attachment.mimeType.lowercase().substringBefore(';').trim()) {
            "video/mp4" -> return ".mp4"
            "video/webm" -> return ".webm"
            "video/3gpp" -> return ".3gp"
            "video/quicktime" -> return ".mov"
            "video/x-matroska" -> return ".mkv"
        }
        // Otherwise the file name's extension is used if it is 1 to 5 letters or digits, so
        // "clip.M4V" gives ".m4v"; anything else falls back to ".mp4".
        val fromName = attachment.fileName.substringAfterLast('.', "").lowercase()
        return if (fromName.matches(Regex("[a-z0-9]{1,5}"))) ".$fromName" else ".mp4"
    }

    /**
     * Maps a lower-cased extension to a mime type; unknown or missing extensions give
     * application/octet-stream.
     */
    private fun mimeTypeFromName(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "ogg", "oga" -> "audio/ogg"
        "pdf" -> "application/pdf"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    /**
     * Reads the whole stream into memory in 64 KiB chunks.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before each write, so exactly limit bytes pass and one byte more
            // fails; the message states the limit in whole MiB.
            require(output.size() + read <= limit) { "Файл больше ${limit / (1024 * 1024)} МиБ." }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    // =====================================================================================
    // Audio playback (called on the main thread)
    // =====================================================================================

    /** Plays an audio message; the same paused message resumes where it stopped. */
    fun playAudio(messageId: String, attachment: ChatAttachment) {
        // Resuming applies only to the same message with a player that is neither playing nor
        // preparing.
        val player = audioPlayer
        val state = mutableAudioPlayback.value
        if (player != null && state.messageId == messageId && !state.isPlaying && !state.isPreparing) {
            // The generation is captured so a failure reports against this playback.
            val generation = audioPlaybackGeneration
            runCatching { player.start() }
                .onSuccess {
                    mutableAudioPlayback.update { it.copy(isPlaying = true, error = null) }
                    trackAudioProgress(messageId, generation, player)
                }
                .onFailure { failAudioPlayback(generation, it) }
            return
        }
        // Any other request starts over: a new generation, then the previous player and its staged
        // file are released.
        val generation = ++audioPlaybackGeneration
        releaseAudioPlayer()
        // The state shows preparing with the attachment's duration, 0 when unknown, and the
        // preferred rate.
        mutableAudioPlayback.value = AudioPlaybackUiState(
            messageId = messageId,
            isPreparing = true,
            durationMillis = attachment.durationMillis ?: 0L,
            playbackRate = preferredAudioPlaybackRate,
        )
        // Staging runs off the main thread; both continuations switch to the main thread and carry
        // the generation captured here.
        audioStagingJob = backgroundScope.launch {
            try {
                val file = stageAttachmentForPlayback(attachment)
                withContext(Dispatchers.Main) { startAudioPlayback(generation, file, messageId) }
            } catch (cancelled: CancellationException) {
                // Cancellation comes from stopAudio or sign-out and is rethrown without showing an
                // error.
                throw cancelled
            } catch (error: Throwable) {
                withContext(Dispatchers.Main) { failAudioPlayback(generation, error) }
            }
        }
    }

    /**
     * Does nothing when there is no player.
     */
    fun pauseAudio() {
        val player = audioPlayer ?: return
        runCatching { if (player.isPlaying) player.pause() }
        // The position is read from the player; if that fails, the last published position is
        // kept.
        mutableAudioPlayback.update { state ->
            state.copy(
                isPlaying = false,
                positionMillis = runCatching { player.currentPosition.toLong() }.getOrDefault(state.positionMillis),
            )
        }
    }

    /**
     * Seeking is ignored while the player is still preparing.
     */
    fun seekAudio(positionMillis: Long) {
        val player = audioPlayer ?: return
        val state = mutableAudioPlayback.value
        if (state.isPreparing) return
        // The target is clamped into 0 to the duration: with a duration of 90000 ms, 120000
        // becomes 90000 and -5 becomes 0.
        val target = positionMillis.coerceIn(0, state.durationMillis.coerceAtLeast(0))
        mutableAudioPlayback.value = state.copy(seekTargetMillis = target, positionMillis = target)
        // The seek-complete listener publishes the final position and clears the target.
        runCatching { player.seekTo(target.toInt()) }.onFailure { failAudioPlayback(audioPlaybackGeneration, it) }
    }

    /** Steps the rate 1 → 1.5 → 2 → 1; the choice also applies to the next messages. */
    fun cycleAudioPlaybackRate() {
        // Any rate below 1.5 goes to 1.5 and any rate below 2 goes to 2, so 1.25 becomes 1.5 and 2
        // or more wraps to 1.
        val next = when {
            preferredAudioPlaybackRate < 1.5f -> 1.5f
            preferredAudioPlaybackRate < 2f -> 2f
            else -> 1f
        }
        preferredAudioPlaybackRate = next
        val player = audioPlayer
        val state = mutableAudioPlayback.value
        // With no player, or while preparing, only the preference and the published state change.
        if (player != null && !state.isPreparing) {
            runCatching {
                // The speed is set on the player's current params, or new ones when it has none.
                player.playbackParams = (player.playbackParams ?: android.media.PlaybackParams()).setSpeed(next)
                // Setting a speed starts a paused player, so the pause is restored.
                if (!state.isPlaying && player.isPlaying) player.pause()
            }
        }
        mutableAudioPlayback.update { it.copy(playbackRate = next) }
    }

    /**
     * The bump invalidates staging results and progress ticks still in flight before the player is
     * released.
     */
    fun stopAudio() {
        audioPlaybackGeneration += 1
        audioStagingJob?.cancel()
        audioStagingJob = null
        releaseAudioPlayer()
        // The reset state keeps the preferred rate.
        mutableAudioPlayback.value = AudioPlaybackUiState(playbackRate = preferredAudioPlaybackRate)
    }

    internal fun releaseAudioPlayer() {
        // Pending progress ticks are removed first, so none runs against a released player.
        mainHandler.removeCallbacksAndMessages(AUDIO_PROGRESS_TOKEN)
        // reset and release are guarded separately, so a failing reset still releases the player.
        audioPlayer?.let { player ->
            runCatching { player.reset() }
            runCatching { player.release() }
        }
        audioPlayer = null
        // The staged file is deleted together with the player.
        audioPlaybackFile?.delete()
        audioPlaybackFile = null
    }

    /** Publishes the position of [player] every 250 ms while it is the current, playing player. */
    internal fun trackAudioProgress(messageId: String, generation: Long, player: MediaPlayer) {
        // Removes any earlier tick, so only one progress loop runs at a time.
        mainHandler.removeCallbacksAndMessages(AUDIO_PROGRESS_TOKEN)
        val tick = object : Runnable {
            override fun run() {
                // The loop ends once playback was replaced or stopped.
                if (generation != audioPlaybackGeneration || audioPlayer !== player) return
                val playing = runCatching { player.isPlaying }.getOrDefault(false)
                // A position that cannot be read also ends the loop.
                val position = runCatching { player.currentPosition.toLong() }.getOrNull() ?: return
                mutableAudioPlayback.update { state ->
                    if (state.messageId != messageId || state.seekTargetMillis != null) {
                        state
                    } else {
                        // The upper bound is at least the position itself, so with an unknown
                        // duration of 0 a position of 5000 is shown as is; only negative values
                        // are clamped to 0.
                        state.copy(positionMillis = position.coerceIn(0, state.durationMillis.coerceAtLeast(position)))
                    }
                }
                // Reposts itself every 250 ms only while playing, so a pause ends the loop after
                // one last update.
                if (playing) mainHandler.postAtTime(this, AUDIO_PROGRESS_TOKEN, android.os.SystemClock.uptimeMillis() + 250)
            }
        }
        // The first tick runs at once.
        mainHandler.postAtTime(tick, AUDIO_PROGRESS_TOKEN, android.os.SystemClock.uptimeMillis())
    }

    // =====================================================================================
    // People and profile
    // =====================================================================================

    suspend fun searchUsers(query: String): List<ChatContact> = withContext(Dispatchers.IO) {
        // Delegates to the top-level searchUsers of this module on the IO dispatcher.
        ru.garsanor.messenger.data.searchUsers(this@MatrixRepository, query)
    }

    /**
     * The profile endpoint answered M_UNKNOWN: the user counts as missing only when the user
     * directory does not list the exact ID either.
     */
    internal suspend fun confirmMissingProfile(activeClient: Client, userId: String): Boolean = try {
        // A timeout gives null and thus false, so a slow directory search never marks the user
        // missing.
        withTimeoutOrNull(15_000L) { searchUsersResults(activeClient, userId) }
            ?.results?.none { it.userId == userId } ?: false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        // Any error also means "not proven missing".
        false
    }

    suspend fun loadOwnProfile(): OwnProfile = withContext(Dispatchers.IO) {
        // Fails with IllegalStateException when signed out.
        val active = requireClient()
        // Without a usable display name, "@user:host" shows as "user".
        val name = runCatching { active.displayName() }.getOrNull()?.takeIf(String::isNotBlank)
            ?: active.userId().removePrefix("@").substringBefore(':')
        // Avatar failures give no avatar rather than an error.
        val avatar = active.avatarUrl()?.let { url -> runCatching { downloadBitmap(active, url, PROFILE_AVATAR_SIZE) }.getOrNull() }
        OwnProfile(name, avatar)
    }

    suspend fun saveOwnProfile(displayName: String, avatar: Uri?): OwnProfile = withContext(Dispatchers.IO) {
        val name = displayName.trim()
        require(name.isNotEmpty()) { "Укажи имя." }
        // The limit counts code points, so an emoji counts as one character.
        require(name.codePointCount(0, name.length) <= 80) { "Имя должно быть короче 80 символов." }
        val active = requireClient()
        // The name is saved first; if the avatar then fails, the new name stays saved.
        active.setDisplayName(name)
        if (avatar != null) {
            val resolver = appContext.contentResolver
            // An unknown type is treated as JPEG, while a known non-image type is rejected.
            val mimeType = resolver.getType(avatar) ?: "image/jpeg"
            require(mimeType.startsWith("image/")) { "Для аватара выбери изображение." }
            // Avatars larger than MAX_AVATAR_BYTES fail in readLimited.
            val bytes = resolver.openInputStream(avatar)?.use { readLimited(it, MAX_AVATAR_BYTES) }
                ?: error("Не удалось открыть изображение.")
            active.uploadAvatar(mimeType, bytes)
        }
        // Returns the profile as loaded back from the client after saving.
        loadOwnProfile()
    }

    /** Compares this device's signing key with the one the homeserver publishes for it. */
    suspend fun checkOwnDeviceKeys(): DeviceKeyHealth = withContext(Dispatchers.IO) {
        // Both keys are compared as strings.
        val active = requireClient()
        // A missing local key or any error reading it means NOT_READY; cancellation propagates.
        val local = try {
            active.encryption().ed25519Key()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            null
        } ?: return@withContext DeviceKeyHealth.NOT_READY
        val userId = active.userId()
        val deviceId = active.deviceId()
        val published = try {
            // Queries the server's keys for this user and device, then takes
            // keys["ed25519:<deviceId>"]; a missing or empty value gives null.
            homeserverRequest(
                active,
                "POST",
                "/_matrix/client/v3/keys/query",
                JSONObject().put("device_keys", JSONObject().put(userId, JSONArray().put(deviceId))),
            )?.optJSONObject("device_keys")?.optJSONObject(userId)?.optJSONObject(deviceId)
                ?.optJSONObject("keys")?.optString("ed25519:$deviceId")?.takeIf(String::isNotEmpty)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            // A request failure gives UNAVAILABLE, but a 404 yields null from homeserverRequest
            // and therefore NOT_PUBLISHED.
            return@withContext DeviceKeyHealth.UNAVAILABLE
        }
        // A matching published key gives MATCH and any other value MISMATCH.
        when (published) {
            null -> DeviceKeyHealth.NOT_PUBLISHED
            local -> DeviceKeyHealth.MATCH
            else -> DeviceKeyHealth.MISMATCH
        }
    }

    // =====================================================================================
    // Key backup
    // =====================================================================================

    internal fun recoveryKeyVault(accountId: String): RecoveryKeyVault {
        // The file name uses the first 32 hex characters, 16 bytes, of the SHA-256 of the account
        // id, so each account has its own file without its id in the name.
        val digest = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(32)
        return RecoveryKeyVault(File(appContext.filesDir, "matrix/recovery-$digest.enc"), accountId)
    }

    /**
     * The enum constant's name as shown to the user.
     */
    internal fun RecoveryState.toDisplayName(): String = name

    internal fun BackupState.toDisplayName(): String = name

    /**
     * Reloads the backup state. A generated key not yet confirmed as saved is shown again, so it
     * is not lost when the app restarts before the user copies it.
     */
    suspend fun refreshKeyBackup() {
        // Runs on the IO dispatcher and fails with IllegalStateException when signed out.
        withContext(Dispatchers.IO) {
            val active = requireClient()
            val encryption = active.encryption()
            // Shows loading while keeping the other fields.
            mutableKeyBackup.update { it.copy(phase = KeyBackupPhase.LOADING, error = null) }
            try {
                val exists = encryption.backupExistsOnServer()
                // A key still in the vault means the user has not confirmed saving it.
                val pendingKey = recoveryKeyVault(active.userId()).load()
                // Replaces the whole state, so earlier progress or notes are dropped.
                mutableKeyBackup.value = KeyBackupUiState(
                    phase = if (pendingKey != null) KeyBackupPhase.KEY_READY else KeyBackupPhase.IDLE,
                    backupExists = exists,
                    recoveryState = encryption.recoveryState().toDisplayName(),
                    backupState = encryption.backupState().toDisplayName(),
                    generatedRecoveryKey = pendingKey,
                    note = if (pendingKey != null) {
                        "Сохрани этот ключ вне телефона. Без него резервную копию нельзя будет расшифровать."
                    } else {
                        ""
                    },
                )
            } catch (error: Throwable) {
                // Cancellation is not shown as an error; every error, including cancellation, is
                // rethrown.
                if (error !is CancellationException) {
                    mutableKeyBackup.update { it.copy(phase = KeyBackupPhase.ERROR, progress = "", error = toUserMessage(error)) }
                }
                throw error
            }
        }
    }

    /** Turns on recovery: creates the backup and a recovery key (KeyBackupProgressListener shows it). */
    suspend fun createKeyBackup() {
        // Runs on the IO dispatcher and fails with IllegalStateException when signed out.
        withContext(Dispatchers.IO) {
            val active = requireClient()
            val encryption = active.encryption()
            // Any earlier generated key and error are cleared before recovery starts.
            mutableKeyBackup.update {
                it.copy(phase = KeyBackupPhase.CREATING, progress = "Подготовка…", note = "", generatedRecoveryKey = null, error = null)
            }
            try {
                // The progress listener gets the repository, a fresh boolean holder and this
                // account's vault.
                encryption.enableRecovery(
                    false,
                    null,
                    KeyBackupProgressListener(this@MatrixRepository, Ref.BooleanRef(), recoveryKeyVault(active.userId())),
                )
                // Only the backup facts are updated; phase and generated key are not touched here.
                mutableKeyBackup.update {
                    it.copy(
                        backupExists = true,
                        recoveryState = encryption.recoveryState().toDisplayName(),
                        backupState = encryption.backupState().toDisplayName(),
                    )
                }
            } catch (error: Throwable) {
                // Errors other than cancellation switch the state to ERROR; all are rethrown.
                if (error !is CancellationException) {
                    mutableKeyBackup.update { it.copy(phase = KeyBackupPhase.ERROR, progress = "", error = toUserMessage(error)) }
                }
                throw error
            }
        }
    }

    /** The user saved the recovery key elsewhere: the temporary copy on the phone is deleted. */
    suspend fun confirmRecoveryKeySaved() {
        // The vault is cleared first, so the refresh that follows finds no pending key.
        withContext(Dispatchers.IO) {
            recoveryKeyVault(requireClient().userId()).clear()
        }
        refreshKeyBackup()
        // Set after refreshKeyBackup, so COMPLETE replaces the IDLE phase the refresh published.
        mutableKeyBackup.update { it.copy(phase = KeyBackupPhase.COMPLETE, note = "Резервная копия ключей включена.") }
    }

    /**
     * Leaves ERROR for IDLE; in any other phase only the error text is cleared.
     */
    fun dismissKeyBackupError() {
        mutableKeyBackup.update { state ->
            if (state.phase == KeyBackupPhase.ERROR) state.copy(phase = KeyBackupPhase.IDLE, error = null) else state.copy(error = null)
        }
    }

    /**
     * Replaces only the progress text.
     */
    internal fun updateKeyBackupProgress(progress: String) {
        mutableKeyBackup.update { it.copy(progress = progress) }
    }

    // =====================================================================================
    // Device verification
    // =====================================================================================

    private suspend fun verificationControllerFor(active: Client): SessionVerificationController = verificationMutex.withLock {
        // Reuses the stored controller only for the same client instance.
        verificationController?.takeIf { it.first === active }?.let { return@withLock it.second }
        val controller = active.getSessionVerificationController()
        // The delegate is attached before the controller is stored, so it can receive events right
        // away.
        controller.setDelegate(VerificationDelegate(active))
        verificationController = active to controller
        controller
    }

    /**
     * Bound to one client; its callbacks update verification state only while that client is
     * current.
     */
    private inner class VerificationDelegate(private val active: Client) : SessionVerificationControllerDelegate {
        /**
         * A client that was replaced by another is ignored; no client at all still counts as
         * current.
         */
        private fun current() = client === active || client == null

        /**
         * The incoming request is shown at once, and the acknowledgement runs in the background.
         */
        override fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails) {
            if (!current()) return
            mutableVerification.value = DeviceVerificationUiState(
                phase = DeviceVerificationPhase.INCOMING,
                note = "Другое твоё устройство просит подтвердить этот вход.",
                sender = details.senderProfile.userId,
                device = details.deviceDisplayName?.takeIf(String::isNotBlank) ?: details.deviceId,
                flowId = details.flowId,
            )
            // Acknowledgement failures are reported through the shared verification error path.
            backgroundScope.launch {
                runCatching {
                    verificationControllerFor(active).acknowledgeVerificationRequest(details.senderProfile.userId, details.flowId)
                }.onFailure(::reportVerificationError)
            }
        }

        override fun didAcceptVerificationRequest() {
            if (!current()) return
            // Read before the update below, which changes the phase to WAITING.
            val requested = mutableVerification.value.phase == DeviceVerificationPhase.REQUESTING
            mutableVerification.update {
                it.copy(phase = DeviceVerificationPhase.WAITING, note = "Запрос принят. Готовим сравнение эмодзи…")
            }
            // The side that asked starts the emoji comparison once the other device accepted.
            if (requested) {
                // Runs in the background with the controller of this delegate's client.
                backgroundScope.launch { startSasVerificationOrReportError(verificationControllerFor(active)) }
            }
        }

        override fun didStartSasVerification() {
            if (!current()) return
            mutableVerification.update { it.copy(phase = DeviceVerificationPhase.WAITING, note = "Ждём эмодзи от другого устройства…") }
        }

        override fun didReceiveVerificationData(data: SessionVerificationData) {
            if (!current()) return
            // Both emoji and decimal comparisons become a list of strings to show.
            val symbols = when (data) {
                is SessionVerificationData.Emojis -> data.emojis.map { it.symbol() }
                is SessionVerificationData.Decimals -> data.values.map { it.toString() }
            }
            mutableVerification.update {
                it.copy(phase = DeviceVerificationPhase.COMPARE, note = "Сравни символы на обоих устройствах.", symbols = symbols)
            }
        }

        override fun didFail() {
            if (!current()) return
            mutableVerification.update { it.copy(phase = DeviceVerificationPhase.ERROR, note = "Не удалось подтвердить устройство.") }
        }

        override fun didCancel() {
            if (!current()) return
            mutableVerification.update { it.copy(phase = DeviceVerificationPhase.CANCELED, note = "Проверка отменена.") }
        }

        override fun didFinish() {
            if (!current()) return
            mutableVerification.update { it.copy(phase = DeviceVerificationPhase.DONE, note = "Устройство подтверждено.") }
        }
    }

    /**
     * Replaces the whole verification state; cancellation is not shown.
     */
    private fun reportVerificationError(error: Throwable) {
        if (error is CancellationException) return
        mutableVerification.value = DeviceVerificationUiState(phase = DeviceVerificationPhase.ERROR, note = toUserMessage(error))
    }

    /** Asks another signed-in device of this account to verify this one. */
    suspend fun requestDeviceVerification() {
        // REQUESTING is set before the request so didAcceptVerificationRequest knows this side
        // asked.
        mutableVerification.value = DeviceVerificationUiState(
            phase = DeviceVerificationPhase.REQUESTING,
            note = "Открой РЯДОМ на другом устройстве и прими запрос.",
        )
        runVerificationStep { it.requestDeviceVerification() }
    }

    suspend fun acceptIncomingVerification() {
        // Shows waiting before the accept is sent.
        mutableVerification.update { it.copy(phase = DeviceVerificationPhase.WAITING, note = "Ждём другое устройство…") }
        runVerificationStep { it.acceptVerificationRequest() }
    }

    suspend fun approveDeviceVerification() {
        // Approval is allowed only while symbols are being compared.
        check(mutableVerification.value.phase == DeviceVerificationPhase.COMPARE) { "Сначала сравни символы." }
        mutableVerification.update { it.copy(phase = DeviceVerificationPhase.WAITING, note = "Ждём подтверждения другого устройства…") }
        runVerificationStep { it.approveVerification() }
    }

    /** Declines the compared symbols or cancels a pending request. */
    suspend fun rejectDeviceVerification() {
        // Read before the step, so the phase decides between declining and cancelling.
        val comparing = mutableVerification.value.phase == DeviceVerificationPhase.COMPARE
        runVerificationStep { if (comparing) it.declineVerification() else it.cancelVerification() }
        // Reached only when the step succeeded, because runVerificationStep rethrows.
        mutableVerification.value = DeviceVerificationUiState(phase = DeviceVerificationPhase.CANCELED, note = "Проверка отменена.")
    }

    fun dismissVerificationError() {
        // Returns to the initial state.
        mutableVerification.value = DeviceVerificationUiState()
    }

    /**
     * Gets the controller for the current client on the IO dispatcher; any failure is shown and
     * then rethrown.
     */
    private suspend fun runVerificationStep(step: suspend (SessionVerificationController) -> Unit) {
        try {
            withContext(Dispatchers.IO) { step(verificationControllerFor(requireClient())) }
        } catch (error: Throwable) {
            reportVerificationError(error)
            throw error
        }
    }

    // =====================================================================================
    // Calls
    // =====================================================================================

    /** Creates a call widget session; a session built before a later failure is closed. */
    internal suspend fun createCallWidgetSession(
        roomId: String,
        audioOnly: Boolean,
        darkTheme: Boolean,
        acceptedInvitation: Boolean,
        requireExisting: Boolean,
        preloadIncoming: Boolean,
    ): MatrixCallWidgetSession {
        // The inner overload can store the session it built in this holder.
        val created = Ref.ObjectRef<MatrixCallWidgetSession>()
        try {
            return withContext(Dispatchers.IO) {
                createCallWidgetSession(roomId, audioOnly, darkTheme, acceptedInvitation, requireExisting, preloadIncoming, created)
            }
        } catch (error: Throwable) {
            // A session stored before the failure is closed before the error propagates.
            created.element?.close()
            throw error
        }
    }

    /** The room subscriptions bound to [activeClient], created once per client. */
    internal fun callSubscriptionsFor(activeClient: Client, sync: SyncService): CallRoomSubscriptions = synchronized(this) {
        // Runs under the monitor of this, so only one binding is created per client.
        callRoomBinding?.takeIf { it.client === activeClient }?.let { return@synchronized it.subscriptions }
        // A client that is no longer current gets no new subscriptions.
        check(client === activeClient) { "Профиль звонка изменился." }
        var subscriptions: CallRoomSubscriptions? = null
        // Declared as var first so isCurrent can compare against this very instance once the
        // binding points elsewhere.
        subscriptions = CallRoomSubscriptions(
            roomList = sync.roomListService(),
            cleanupScope = backgroundScope,
            isCurrent = { client === activeClient && callRoomBinding?.subscriptions === subscriptions },
            diagnostic = { phase, pending, active, rooms ->
                CallResolutionDiagnostics.recordRtcSubscriptions(appContext, phase.name, pending, active, rooms)
            },
        )
        // The previous binding is shut down in the background after the new one is published.
        val previous = callRoomBinding
        callRoomBinding = CallRoomBinding(activeClient, subscriptions)
        previous?.let { old -> backgroundScope.launch { old.subscriptions.shutdown() } }
        subscriptions
    }

    /**
     * Reads the power levels; a 404 gives an empty object, and with defaults state_default 50 >
     * users_default 0, so access reads as off.
     */
    suspend fun groupCallAccess(roomId: String): GroupCallAccess = withContext(Dispatchers.IO) {
        val levels = homeserverRequest(requireClient(), "GET", roomStatePath(roomId, "m.room.power_levels")) ?: JSONObject()
        GroupCallAccess(roomId, callAccessEnabled(levels))
    }

    /** Lets ordinary members start and join calls in [roomId], or limits that to moderators. */
    suspend fun setGroupCallAccess(roomId: String, enabled: Boolean): GroupCallAccess = withContext(Dispatchers.IO) {
        updateCallAccess(requireClient(), roomId, enabled)
    }

    private fun updateCallAccess(activeClient: Client, roomId: String, enabled: Boolean): GroupCallAccess {
        // Read, change, then write the whole power levels event back.
        val path = roomStatePath(roomId, "m.room.power_levels")
        val levels = homeserverRequest(activeClient, "GET", path) ?: error("Не удалось прочитать права участников чата.")
        val events = levels.optJSONObject("events") ?: JSONObject().also { levels.put("events", it) }
        // Enabled sets the call member event to users_default, disabled to state_default,
        // defaulting to 0 and 50.
        events.put(CALL_MEMBER_EVENT_TYPE, if (enabled) levels.optInt("users_default", 0) else levels.optInt("state_default", 50))
        // The response body is not used.
        homeserverRequest(activeClient, "PUT", path, levels)
        // The result is computed from the object just written, not read back from the server.
        return GroupCallAccess(roomId, callAccessEnabled(levels))
    }

    /**
     * The event's own level wins, else state_default 50. With events {call member: 0} and
     * users_default 0, 0 <= 0 means enabled.
     */
    private fun callAccessEnabled(levels: JSONObject): Boolean {
        val required = levels.optJSONObject("events")?.takeIf { it.has(CALL_MEMBER_EVENT_TYPE) }
            ?.optInt(CALL_MEMBER_EVENT_TYPE) ?: levels.optInt("state_default", 50)
        return required <= levels.optInt("users_default", 0)
    }

    // =====================================================================================
    // Push and incoming calls
    // =====================================================================================

    /** The signed-in client when it is [accountId]'s, restoring the saved session if needed. */
    private suspend fun clientForAccount(accountId: String): Client? {
        // Fast path without the lock; a signed-in client of another account gives null without
        // restoring.
        client?.let { return it.takeIf { active -> active.userId() == accountId } }
        return sessionMutex.withLock {
            withContext(Dispatchers.IO) {
                // Restores only when the saved session belongs to this account.
                if (vault.load()?.userId != accountId) return@withContext null
                // After restoreSessionUnlocked, client may still be null, which yields null.
                restoreSessionUnlocked(null)
                client
            }
        }
    }

    /**
     * Reads a pushed (or synced) event and decides what to show: a verified incoming call, a
     * message notification, nothing, or a retry when the event cannot be judged yet.
     */
    internal suspend fun resolvePushNotification(accountId: String, roomId: String, eventId: String): ResolvedPushNotification =
        withContext(Dispatchers.IO) {
            // Restore errors give Retry; no client for this account gives Suppressed.
            val active = try {
                clientForAccount(accountId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                record(CallResolutionDiagnostics.Stage.SYNC_NOT_READY, error)
                return@withContext ResolvedPushNotification.Retry
            } ?: return@withContext ResolvedPushNotification.Suppressed
            // Without a sync service, the notification client cannot be built, so the event is
            // judged later.
            val sync = syncService ?: run {
                record(CallResolutionDiagnostics.Stage.SYNC_NOT_READY)
                return@withContext ResolvedPushNotification.Retry
            }
            // The notification client is closed by use after the lookup.
            val status = active.notificationClient(NotificationProcessSetup.SingleProcess(sync)).use {
                it.getNotification(roomId, eventId)
            }
            // Not found yet gives Retry, redacted gives Suppressed, and every other status counts
            // as filtered and is suppressed.
            val item = when (status) {
                is NotificationStatus.Event -> status.item
                is NotificationStatus.EventNotFound -> {
                    record(CallResolutionDiagnostics.Stage.EVENT_NOT_FOUND)
                    return@withContext ResolvedPushNotification.Retry
                }
                is NotificationStatus.EventRedacted -> {
                    record(CallResolutionDiagnostics.Stage.EVENT_REDACTED)
                    return@withContext ResolvedPushNotification.Suppressed
                }
                else -> {
                    record(CallResolutionDiagnostics.Stage.EVENT_FILTERED)
                    return@withContext ResolvedPushNotification.Suppressed
                }
            }
            // An invitation to a room is announced like a message.
            val event = (item.event as? NotificationEvent.Timeline)?.event ?: return@withContext ResolvedPushNotification.Message
            val senderId = event.senderId()
            // Own events never notify.
            if (senderId == accountId) return@withContext ResolvedPushNotification.Suppressed
            // The content is destroyed in finally on every path below.
            val content = event.content()
            try {
                when (val messageLike = (content as? TimelineEventContent.MessageLike)?.content) {
                    // Content that is not message-like, such as state events, is suppressed.
                    null -> ResolvedPushNotification.Suppressed
                    is MessageLikeEventContent.RoomEncrypted -> {
                        // Still encrypted, so it cannot be judged yet.
                        record(CallResolutionDiagnostics.Stage.DECRYPTION_PENDING)
                        ResolvedPushNotification.Retry
                    }
                    is MessageLikeEventContent.CallInvite,
                    is MessageLikeEventContent.CallNotify,
                    is MessageLikeEventContent.RtcNotification,
                    -> {
                        // RtcNotification brings its own expiry; others get event time plus 60 s.
                        // The cap is now plus 60 s: an event sent 10 s ago expires in 50 s, a
                        // 5-minute expiry is cut to 60 s.
                        val expiresAt = if (messageLike is MessageLikeEventContent.RtcNotification) {
                            messageLike.expirationTs.toLong()
                        } else {
                            event.timestamp().toLong() + CALL_RING_LIFETIME_MS
                        }.coerceAtMost(System.currentTimeMillis() + CALL_RING_LIFETIME_MS)
                        // Only an RTC notification of a type other than RING is notify-only.
                        val notifyOnly = messageLike is MessageLikeEventContent.RtcNotification &&
                            messageLike.notificationType != RtcNotificationType.RING
                        // Passes the push's noisy flag, which may be null.
                        resolveCall(active, accountId, roomId, eventId, senderId, expiresAt, notifyOnly, item.isNoisy)
                    }
                    else -> ResolvedPushNotification.Message
                }
            } finally {
                content.destroy()
            }
        }

    private suspend fun resolveCall(
        active: Client,
        accountId: String,
        roomId: String,
        eventId: String,
        callerId: String,
        expiresAtMillis: Long,
        notifyOnly: Boolean,
        noisy: Boolean?,
    ): ResolvedPushNotification {
        // The checks run in order: room known, joined, not already in the call, not expired, call
        // present, caller in it.
        val room = active.getRoom(roomId) ?: run {
            record(CallResolutionDiagnostics.Stage.ROOM_NOT_AVAILABLE)
            return ResolvedPushNotification.Retry
        }
        room.use {
            // Leaving or being invited suppresses the call for good.
            if (room.membership() != Membership.JOINED) {
                record(CallResolutionDiagnostics.Stage.ROOM_NOT_JOINED)
                return ResolvedPushNotification.Suppressed
            }
            val info = room.roomInfo()
            // The account already takes part in the call, on this or another device.
            if (info.activeRoomCallParticipants.contains(accountId)) {
                record(CallResolutionDiagnostics.Stage.ALREADY_IN_CALL)
                return ResolvedPushNotification.Suppressed
            }
            // An expired ring is dropped even if the call still runs.
            if (expiresAtMillis <= System.currentTimeMillis()) {
                record(CallResolutionDiagnostics.Stage.CALL_NOT_ACTIVE)
                return ResolvedPushNotification.Suppressed
            }
            // The ring can arrive before sync has the caller's call membership: judge it later.
            if (!info.hasRoomCall) {
                record(CallResolutionDiagnostics.Stage.SNAPSHOT_MISSING_CALL)
                return ResolvedPushNotification.Retry
            }
            // The call exists but the caller's membership has not arrived yet.
            if (!info.activeRoomCallParticipants.contains(callerId)) {
                record(CallResolutionDiagnostics.Stage.CALL_SENDER_NOT_ACTIVE)
                return ResolvedPushNotification.Retry
            }
            record(CallResolutionDiagnostics.Stage.CALL_VERIFIED)
            // Notify-only wins over noisy; a null noisy flag allows ringing.
            val ringing = when {
                notifyOnly -> {
                    record(CallResolutionDiagnostics.Stage.CALL_NOTIFICATION_ONLY)
                    false
                }
                noisy == false -> {
                    record(CallResolutionDiagnostics.Stage.CALL_RING_SILENCED)
                    false
                }
                else -> {
                    record(CallResolutionDiagnostics.Stage.CALL_RING_ALLOWED)
                    true
                }
            }
            // Every verified call is marked as not audio-only.
            return ResolvedPushNotification.Call(
                VerifiedIncomingCall(
                    accountId = accountId,
                    roomId = roomId,
                    eventId = eventId,
                    callerId = callerId,
                    expiresAtMillis = expiresAtMillis,
                    audioOnly = false,
                    ringing = ringing,
                ),
            )
        }
    }

    /** The call is over or unavailable: removes the stored invitation, its notification and Telecom call. */
    fun dismissIncomingCall(nonce: String) {
        // The disconnect cause passed is REMOTE.
        IncomingCallStore.dismiss(appContext, nonce, DisconnectCause.REMOTE)
    }

    /**
     * Waits (up to 15 s) for a usable default network before another call setup attempt.
     * Returns whether one became available.
     */
    suspend fun awaitIncomingCallPreparationNetwork(): Boolean {
        // The connectivity service of the application context.
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        val usableNow = runCatching {
            // Either the active network has internet capability or the deprecated network info
            // reports connected.
            connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
                connectivity.activeNetworkInfo?.isConnected == true
        }.getOrDefault(false)
        // A usable network now returns at once.
        if (usableNow) return incomingCallPreparationNetworkResult(true)
        record(CallResolutionDiagnostics.Stage.CALL_SETUP_WAITING_NETWORK)
        val available = CompletableDeferred<Boolean>()
        // Completes only on a usable report; later completes on the same deferred have no effect.
        val monitor = PendingCallNetworkMonitor(appContext) { usable -> if (usable) available.complete(true) }
        val result = try {
            // Waits at most NETWORK_WAIT_MS; a timeout counts as no network.
            withTimeoutOrNull(NETWORK_WAIT_MS) { available.await() } ?: false
        } finally {
            // The monitor is closed on every path, including cancellation.
            monitor.close()
        }
        if (result) record(CallResolutionDiagnostics.Stage.CALL_SETUP_NETWORK_READY)
        return incomingCallPreparationNetworkResult(result)
    }

    /**
     * Watches a ringing invitation until the caller leaves the call or this account joins it (on
     * any device), then calls [onEnded] once; expiry is left to the stored invitation's own timer.
     * While sync is offline it is restarted (at most three times) once the network is usable.
     */
    internal suspend fun watchPendingIncomingCall(invite: VerifiedIncomingCall, onEnded: () -> Unit): AutoCloseable {
        // Each missing piece fails with IllegalStateException before anything is subscribed.
        val active = clientForAccount(invite.accountId) ?: error("Профиль звонка изменился.")
        val sync = syncService ?: error("Синхронизация звонка ещё не готова.")
        val room = active.getRoom(invite.roomId) ?: error("Чат больше недоступен")
        // closed stops callbacks, armed records that the caller was seen, endedOnce ensures
        // onEnded runs at most once.
        val closed = AtomicBoolean(false)
        val armed = AtomicBoolean(false)
        val endedOnce = AtomicBoolean(false)
        // Never runs after close and only once.
        val ended = {
            if (!closed.get() && endedOnce.compareAndSet(false, true)) {
                record(CallResolutionDiagnostics.Stage.PENDING_CALL_ENDED)
                onEnded()
            }
        }
        // Own scope, so close cancels all watch work without touching backgroundScope.
        val watchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val syncOffline = AtomicBoolean(false)
        val syncRetryPending = AtomicBoolean(false)
        val syncRetries = AtomicInteger(0)
        val pendingNetwork = AtomicReference<PendingCallNetworkMonitor?>(null)
        // Only touched by this method and close.
        val handles = mutableListOf<TaskHandle>()
        // Idempotent: only the first call cancels handles, closes the network monitor, cancels the
        // scope and closes the room.
        fun close() {
            if (!closed.compareAndSet(false, true)) return
            handles.forEach { runCatching { it.cancel() } }
            pendingNetwork.getAndSet(null)?.close()
            watchScope.cancel()
            runCatching { room.close() }
        }
        try {
            // Every call membership change in the room triggers a check.
            handles += room.subscribeToStateEvents(
                StateEventType.CallMember,
                PendingCallRoomStateListener(closed, this, active, watchScope, room, invite, armed, ended),
            )
            // The sync state listener tracks offline periods and can request restarts.
            handles += sync.state(
                PendingCallSyncStateListener(
                    syncOffline, syncRetryPending, watchScope, closed, this, active, invite, pendingNetwork, syncRetries, sync,
                ),
            )
            // A usable network report asks for a sync restart; the helper decides whether one is
            // allowed.
            pendingNetwork.set(
                PendingCallNetworkMonitor(appContext) { usable ->
                    record(
                        if (usable) {
                            CallResolutionDiagnostics.Stage.PENDING_CALL_NETWORK_AVAILABLE
                        } else {
                            CallResolutionDiagnostics.Stage.PENDING_CALL_NETWORK_UNAVAILABLE
                        },
                    )
                    if (usable) {
                        watchPendingIncomingCallRequestSyncRetry(
                            syncRetryPending, watchScope, closed, this, active, syncOffline, invite, pendingNetwork, syncRetries, sync,
                        )
                    }
                },
            )
            record(CallResolutionDiagnostics.Stage.PENDING_CALL_WATCH_ATTACHED)
            // One check runs at once rather than waiting for the first state change.
            watchScope.launch { pendingCallUpdated(room, closed, active, invite, armed, ended) }
        } catch (error: Throwable) {
            // Any setup failure undoes what was attached before rethrowing.
            close()
            throw error
        }
        // The caller ends the watch by closing this.
        return AutoCloseable { close() }
    }

    /** A sync restart helps only while the watch is open, sync is offline and the network usable. */
    internal fun watchPendingIncomingCallRetryAllowed(
        closed: AtomicBoolean,
        repository: MatrixRepository,
        active: Client,
        syncOffline: AtomicBoolean,
        invite: VerifiedIncomingCall,
        pendingNetwork: AtomicReference<PendingCallNetworkMonitor?>,
        syncRetries: AtomicInteger,
    ): Boolean = !closed.get() &&
        repository.client === active &&
        syncOffline.get() &&
        invite.expiresAtMillis > System.currentTimeMillis() &&
        pendingNetwork.get()?.isUsable == true &&
        syncRetries.get() < 3

    /** Schedules one delayed sync restart unless one is already pending. */
    internal fun watchPendingIncomingCallRequestSyncRetry(
        syncRetryPending: AtomicBoolean,
        watchScope: CoroutineScope,
        closed: AtomicBoolean,
        repository: MatrixRepository,
        active: Client,
        syncOffline: AtomicBoolean,
        invite: VerifiedIncomingCall,
        pendingNetwork: AtomicReference<PendingCallNetworkMonitor?>,
        syncRetries: AtomicInteger,
        sync: SyncService,
    ) {
        // Checked first: watch open, same client, sync offline, invite not expired, network usable
        // and fewer than three restarts.
        if (!watchPendingIncomingCallRetryAllowed(closed, repository, active, syncOffline, invite, pendingNetwork, syncRetries)) return
        // Only one restart is scheduled at a time.
        if (!syncRetryPending.compareAndSet(false, true)) return
        // The restart runs in the watch's own scope, so close cancels it.
        watchScope.launch {
            pendingCallSyncRetry(
                syncRetries, repository, sync, closed, syncRetryPending, active, syncOffline, invite, pendingNetwork, watchScope,
            )
        }
    }

    /**
     * Checks the room after a state change. The watch is armed once the caller is seen in the
     * call; after that, the caller leaving ends it. Joining the call from this account (on any
     * device) ends it at once.
     */
    internal suspend fun pendingCallUpdated(
        room: Room,
        closed: AtomicBoolean,
        active: Client,
        invite: VerifiedIncomingCall,
        armed: AtomicBoolean,
        onEnded: () -> Unit,
    ) {
        // Checked again after roomInfo, because the room can be closed or the client replaced
        // meanwhile.
        if (closed.get() || client !== active) return
        try {
            val info = room.roomInfo()
            val callerActive = info.hasRoomCall && info.activeRoomCallParticipants.contains(invite.callerId)
            val answered = info.activeRoomCallParticipants.contains(invite.accountId)
            if (closed.get() || client !== active) return
            // Order matters: an answer ends the watch first; a caller in the call arms it; once
            // armed, the caller's absence ends it; before arming, absence does nothing.
            when {
                answered -> onEnded()
                callerActive -> if (armed.compareAndSet(false, true)) record(CallResolutionDiagnostics.Stage.PENDING_CALL_WATCH_ARMED)
                armed.get() -> onEnded()
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // Errors after close are not recorded.
            if (!closed.get()) record(CallResolutionDiagnostics.Stage.PENDING_CALL_WATCH_ERROR, error)
        }
    }

    /**
     * Every stage goes to diagnostics with the application context and an optional error.
     */
    private fun record(stage: CallResolutionDiagnostics.Stage, error: Throwable? = null) {
        CallResolutionDiagnostics.record(appContext, stage, error)
    }

    // =====================================================================================
    // HTTP (homeserver client-server API for what the SDK does not expose; account service)
    // =====================================================================================

    private class HttpResult(val status: Int, val json: JSONObject?, val retryAfterSeconds: Int)

    /**
     * Redirects are not followed and caches not used; timeouts are 15 s to connect and 20 s to
     * read.
     */
    private fun httpJson(url: String, method: String, token: String?, body: JSONObject?): HttpResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            // A body is sent with a fixed length, which is the UTF-8 byte count.
            if (body != null) {
                val encoded = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(encoded.size)
                connection.outputStream.use { it.write(encoded) }
            }
            val status = connection.responseCode
            // Non-2xx answers read the error stream, which may be null; then the text is empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // At most 64 KiB is read; a longer body throws IllegalArgumentException.
            val text = stream?.use { String(readLimited(it, MAX_JSON_BYTES), Charsets.UTF_8) }.orEmpty()
            // Empty text parses as {}; text that is not JSON gives null.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
            // Only whole seconds are read, clamped to 0 to 86400; a date or missing header gives
            // 0.
            val retryAfter = connection.getHeaderField("Retry-After")?.trim()?.toIntOrNull()?.coerceIn(0, 86_400) ?: 0
            return HttpResult(status, json, retryAfter)
        } finally {
            // The connection is released on every path.
            connection.disconnect()
        }
    }

    /** A client-server API call with the session's token; null when the server answers 404. */
    private fun homeserverRequest(activeClient: Client, method: String, path: String, body: JSONObject? = null): JSONObject? {
        // Uses the current session's homeserver URL and access token.
        val session = activeClient.session()
        val result = httpJson(session.homeserverUrl.trimEnd('/') + path, method, session.accessToken, body)
        // Any 2xx gives the body or an empty object.
        return when (result.status) {
            in 200..299 -> result.json ?: JSONObject()
            404 -> null
            // A 429 throws IllegalStateException with a Russian message, which toUserMessage
            // shows.
            429 -> throw IllegalStateException("Слишком много запросов. Попробуй позже.")
            else -> throw IllegalStateException("Сервер ответил ошибкой ${result.status}. Повтори попытку.")
        }
    }

    /**
     * The trailing slash addresses the empty state key.
     */
    private fun roomStatePath(roomId: String, eventType: String): String =
        "/_matrix/client/v3/rooms/${encodePath(roomId)}/state/${encodePath(eventType)}/"

    /**
     * Form encoding writes spaces as "+", so they are turned into "%20" for a path; "!abc:host"
     * becomes "%21abc%3Ahost".
     */
    private fun encodePath(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // =====================================================================================
    // Errors
    // =====================================================================================

    /** A short Russian message for the user; never the raw server or SDK text for unknown errors. */
    fun toUserMessage(error: Throwable): String = when (error) {
        is AccountServiceException -> error.message ?: "Не удалось создать аккаунт."
        is SavedSessionConnectionException -> error.message ?: "Не удалось подключиться к чатам."
        is ClientException.MatrixApi -> when (error.code) {
            "M_FORBIDDEN" -> "Недостаточно прав для этого действия."
            "M_UNKNOWN_TOKEN" -> "Сеанс завершён. Войди заново."
            "M_LIMIT_EXCEEDED" -> "Слишком много запросов. Попробуй позже."
            "M_NOT_FOUND" -> "Не найдено."
            "M_USER_DEACTIVATED" -> "Аккаунт отключён."
            else -> "Сервер отклонил запрос. Повтори попытку."
        }
        is UnknownHostException, is SocketTimeoutException, is java.net.ConnectException ->
            "Нет соединения с сервером. Проверь интернет и повтори."
        is IllegalArgumentException, is IllegalStateException ->
            error.message?.takeIf { it.isNotBlank() && it.any { char -> char in 'а'..'я' || char in 'А'..'Я' } }
                ?: "Что-то пошло не так. Повтори попытку."
        is IOException -> error.message?.takeIf { it.any { char -> char in 'а'..'я' || char in 'А'..'Я' } }
            ?: "Ошибка сети или файла. Повтори попытку."
        is ClientException -> "Не удалось выполнить запрос к серверу. Повтори попытку."
        else -> "Что-то пошло не так. Повтори попытку."
    }

    /**
     * The same mapping as toUserMessage, for use on a caught error.
     */
    internal fun Throwable.toUserMessage(): String = toUserMessage(this)

    /**
     * Limits and fixed event types used throughout this class.
     */
    private companion object {
        // Page size for the room list entries.
        const val ROOM_PAGE_SIZE = 200u
        // Number of events per older-history page.
        val OLDER_PAGE_SIZE: UShort = 30u
        // Longest side, in pixels, for room list avatars.
        const val AVATAR_SIZE = 128
        const val PROFILE_AVATAR_SIZE = 256
        // Attachments and voice messages up to 100 MiB are read into memory.
        const val MAX_ATTACHMENT_BYTES = 100 * 1024 * 1024
        const val MAX_AVATAR_BYTES = 10 * 1024 * 1024
        // Largest JSON answer httpJson reads.
        const val MAX_JSON_BYTES = 64 * 1024
        // Ring lifetime without an explicit expiry, and the cap on any expiry.
        const val CALL_RING_LIFETIME_MS = 60_000L
        const val NETWORK_WAIT_MS = 15_000L
        const val CHANNEL_EVENT_TYPE = "org.ownmessenger.channel"
        const val CALL_MEMBER_EVENT_TYPE = "org.matrix.msc3401.call.member"
        // A unique object identifying progress ticks in the main handler.
        val AUDIO_PROGRESS_TOKEN = Any()
    }
}
