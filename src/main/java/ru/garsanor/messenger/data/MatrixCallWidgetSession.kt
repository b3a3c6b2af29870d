/*
 * Bridges a web view call widget and the Matrix SDK widget driver for one room, passing raw widget
 * messages both ways and exposing session state as StateFlows. Three coroutines start at
 * construction: one turns CallMember state updates into participation snapshots, one waits for
 * admission and then runs the driver, and one pumps driver output into incomingMessages. When
 * incomingPreloadAudioOnly is non-null, media capture, driver startup and outgoing sends all wait
 * for admitIncomingCall; otherwise admission completes at once. closeOnce guards every mutation,
 * and close tears down observation, the scope, the room subscription and the native handle and
 * driver before publishing closed.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomStateEvent
import org.matrix.rustcomponents.sdk.RoomStateEventsListener
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.WidgetCapabilities
import org.matrix.rustcomponents.sdk.WidgetCapabilitiesProvider
import org.matrix.rustcomponents.sdk.WidgetDriverAndHandle
import org.matrix.rustcomponents.sdk.WidgetSettings
import org.matrix.rustcomponents.sdk.getElementCallRequiredPermissions
import org.matrix.rustcomponents.sdk.makeWidgetDriver
import uniffi.matrix_sdk_base.EncryptionState
import uniffi.ruma_events.StateEventType

/**
 * isCurrentCallBinding is polled before observation work, media checks and decline checks, so a
 * session that is no longer the current binding stops acting even before close runs.
 */
class MatrixCallWidgetSession(
    val url: String,
    val widgetId: String,
    private val room: Room,
    settings: WidgetSettings,
    private val client: Client,
    private val directPeerUserId: String? = null,
    val incomingPreloadAudioOnly: Boolean? = null,
    private val rpcDiagnostics: MatrixWidgetRpcDiagnostics? = null,
    private val retainRoomSubscription: suspend () -> AutoCloseable,
    private val isCurrentCallBinding: () -> Boolean,
    private val cleanupScope: CoroutineScope,
    private val participationDiagnostic: (ParticipationPhase) -> Unit,
) : AutoCloseable {
    /**
     * Room and user ids are read once here, and later checks compare against these fixed values;
     * for example, an addressed send fails if client.userId() no longer equals boundUserId.
     */
    private val boundRoomId = room.id()
    private val boundUserId = client.userId()
    /**
     * closeOnce is what the session's own checks read; closedState only turns true at the very end
     * of close, after the native handle and driver are closed.
     */
    private val closeOnce = AtomicBoolean(false)
    /**
     * Holds at most one retained subscription; releaseRoomSubscription takes it with
     * getAndSet(null), so the run coroutine's finally and close cannot both close it.
     */
    private val roomSubscription = AtomicReference<AutoCloseable?>(null)
    /**
     * Serializes preparation so that two concurrent callers cannot both retain a subscription.
     */
    private val roomSubscriptionPreparation = Mutex()
    private val closedState = MutableStateFlow(false)
    private val joinedState = MutableStateFlow(false)
    private val requestedHangup = MutableStateFlow<HangupRequest?>(null)
    private val systemMuted = MutableStateFlow<Boolean?>(null)
    /**
     * Gates driver startup and every outgoing send; close cancels it, which makes pending awaits
     * throw CancellationException.
     */
    private val admission = CompletableDeferred<Unit>()
    /**
     * Only a null preload flag starts with media allowed; false behaves like true here and starts
     * disallowed until admission.
     */
    private val mediaAllowedState = MutableStateFlow(incomingPreloadAudioOnly == null)
    val closed = closedState.asStateFlow()
    val joined = joinedState.asStateFlow()
    val hangupRequested = requestedHangup.asStateFlow()
    val systemMicrophoneMuted = systemMuted.asStateFlow()
    val mediaAllowed = mediaAllowedState.asStateFlow()
    /**
     * The state moves from NOT_STARTED to OBSERVING_UNKNOWN on subscription, between the observing
     * states on snapshots and failures, and ends at OWN_ACCOUNT_OBSERVED or STOPPED.
     */
    private enum class ObservationState {
        NOT_STARTED,
        OBSERVING_UNKNOWN,
        OBSERVING_WITHOUT_OWN_ACCOUNT,
        OWN_ACCOUNT_OBSERVED,
        STOPPED,
        ;

        // Only the two observing states accept snapshots, so OWN_ACCOUNT_OBSERVED and STOPPED
        // never change through a snapshot.
        val acceptsSnapshot: Boolean
            get() = this == OBSERVING_UNKNOWN || this == OBSERVING_WITHOUT_OWN_ACCOUNT
    }
    private val participationState = AtomicReference(ObservationState.NOT_STARTED)
    enum class ParticipationPhase {
        ATTACHED,
        OWN_ACCOUNT_OBSERVED,
        FAILED,
        DETACHED,
    }
    /**
     * FAILED is reported at most once per session, although failures can come from the listener
     * loop, startup and detach.
     */
    private val participationFailureRecorded = AtomicBoolean(false)
    private val participationHandle = AtomicReference<TaskHandle?>(null)
    /**
     * Conflation collapses a burst of state events into one pending signal; the consumer rereads
     * roomInfo, so the event contents are not needed.
     */
    private val participationUpdates = Channel<Unit>(Channel.CONFLATED)
    private val participationListener = object : RoomStateEventsListener {
        override fun onUpdate(events: List<RoomStateEvent>) {
            // The listener only signals. The roomInfo read happens in the consumer coroutine, not
            // inside the callback.
            if (participationState.get().acceptsSnapshot && !closeOnce.get() && isCurrentCallBinding()) {
                participationUpdates.trySend(Unit)
            }
        }
    }
    enum class HangupRequest {
        CLEANUP,
        USER,
    }
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others; close
     * cancels this job as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val driverAndHandle: WidgetDriverAndHandle = makeWidgetDriver(settings)
    /**
     * With an unlimited buffer the pump never suspends on a slow collector; receiveAsFlow hands
     * each message to a single collector.
     */
    private val incoming = Channel<String>(Channel.UNLIMITED)
    private val mutableError = MutableStateFlow<String?>(null)
    val incomingMessages: Flow<String> = incoming.receiveAsFlow()
    val error: StateFlow<String?> = mutableError.asStateFlow()

    /**
     * Grants the intersection of what the widget asks for and what the call requires: a read or
     * send entry survives only if it is in both lists, and each flag needs both. For example, a
     * request to send A and B against a required B yields B.
     */
    private val capabilitiesProvider = object : WidgetCapabilitiesProvider {
        override suspend fun acquireCapabilities(capabilities: WidgetCapabilities): WidgetCapabilities {
            val requiredCapabilities = getElementCallRequiredPermissions(client.userId(), client.deviceId())
            return WidgetCapabilities(
                read = capabilities.read.filter { it in requiredCapabilities.read },
                send = capabilities.send.filter { it in requiredCapabilities.send },
                requiresClient = capabilities.requiresClient && requiredCapabilities.requiresClient,
                updateDelayedEvent = capabilities.updateDelayedEvent && requiredCapabilities.updateDelayedEvent,
                sendDelayedEvent = capabilities.sendDelayedEvent && requiredCapabilities.sendDelayedEvent,
                downloadFiles = capabilities.downloadFiles && requiredCapabilities.downloadFiles,
                rtcTransports = capabilities.rtcTransports && requiredCapabilities.rtcTransports,
                rtcLivekitGetToken = capabilities.rtcLivekitGetToken && requiredCapabilities.rtcLivekitGetToken,
                rtcLivekitDelegateDelayedLeave = capabilities.rtcLivekitDelegateDelayedLeave && requiredCapabilities.rtcLivekitDelegateDelayedLeave,
            )
        }
    }

    init {
        // Non-incoming sessions are admitted immediately, so nothing below waits.
        if (incomingPreloadAudioOnly == null) admission.complete(Unit)
        scope.launch {
            // The loop ends when stopParticipationObservation closes the channel.
            for (update in participationUpdates) {
                // A conflated update may b produced before a ended transition cancels its listener.
                if (!participationState.get().acceptsSnapshot || closeOnce.get() || !isCurrentCallBinding()) continue
                try {
                    val roomInfo = room.roomInfo()
                    try {
                        // An unencrypted room is handled as a failure rather than a snapshot.
                        if (roomInfo.encryptionState == EncryptionState.ENCRYPTED) {
                            publishParticipationSnapshot(
                                roomInfo.hasRoomCall && roomInfo.activeRoomCallParticipants.contains(boundUserId),
                            )
                        } else {
                            participationFailed()
                        }
                    } finally {
                        roomInfo.destroy()
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so that closing the scope is not recorded as a
                    // participation failure.
                    throw cause
                } catch (_: Throwable) {
                    participationFailed()
                }
            }
        }
        scope.launch {
            try {
                // Admission comes first, then the subscription, then observation, then run, which
                // suspends for the driver's lifetime. The finally undoes observation and the
                // subscription whether run returns, fails or is cancelled.
                admission.await()
                prepareRoomSubscription()
                startParticipationObservation()
                driverAndHandle.driver.run(room, capabilitiesProvider)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // A null or blank exception message falls back to a fixed text.
                mutableError.value = cause.localizedMessage?.takeIf(String::isNotBlank)
                    ?: "Не удалось подключить Matrix к экрану звонка."
            } finally {
                stopParticipationObservation()
                releaseRoomSubscription()
            }
        }
        scope.launch {
            try {
                while (true) {
                    // A null from recv means the driver side has ended, so the loop stops.
                    val message = driverAndHandle.handle.recv() ?: break
                    rpcDiagnostics?.receivedFromSdk(message)
                    incoming.send(message)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                mutableError.value = cause.localizedMessage?.takeIf(String::isNotBlank)
                    ?: "Потеряно соединение звонка с Matrix."
            } finally {
                // Closing incoming lets collectors of incomingMessages complete instead of waiting
                // forever.
                incoming.close()
            }
        }
    }

    internal val canCaptureMedia: Boolean
        get() = !closeOnce.get() && mediaAllowedState.value && isCurrentCallBinding()
    /**
     * Declining applies only to incoming calls. It is refused once the own account is seen in the
     * call, allowed once a snapshot shows it absent, and otherwise decided by whether the widget
     * has reported joined.
     */
    internal val canRequestIncomingDecline: Boolean
        get() = incomingPreloadAudioOnly != null &&
            !closeOnce.get() &&
            isCurrentCallBinding() &&
            when (participationState.get()) {
                    ObservationState.OWN_ACCOUNT_OBSERVED -> false
                    ObservationState.OBSERVING_WITHOUT_OWN_ACCOUNT -> true
                    else -> !joinedState.value
                }
    internal val roomId: String
        get() = boundRoomId
    internal val accountId: String
        get() = boundUserId

    /**
     * Returns without retaining again if a subscription is already held. pendingSubscription marks
     * one that was retained but not yet stored, so the finally closes it when ensureActive throws
     * on cancellation.
     */
    internal suspend fun prepareRoomSubscription() {
        withContext(Dispatchers.IO) {
            var pendingSubscription: AutoCloseable? = null
            try {
                roomSubscriptionPreparation.withLock {
                    check(!closeOnce.get()) { "Экран звонка уже закрыт." }
                    if (roomSubscription.get() != null) return@withContext
                    pendingSubscription = retainRoomSubscription()
                    currentCoroutineContext().ensureActive()
                    roomSubscription.set(pendingSubscription)
                    pendingSubscription = null
                    // close may have run while retainRoomSubscription was suspended, and its
                    // release would then have found nothing, so the stored subscription is
                    // released here and the call fails.
                    if (closeOnce.get()) {
                        releaseRoomSubscription()
                        throw IllegalStateException("Экран звонка уже закрыт.")
                    }
                }
            } finally {
                pendingSubscription?.close()
            }
        }
    }

    private fun releaseRoomSubscription() {
        roomSubscription.getAndSet(null)?.close()
    }

    /** Allows media capture and lets the deferred widget startup and sends proceed. */
    internal fun admitIncomingCall() {
        // Throws IllegalStateException for a non-incoming session or after close. A second admit
        // only sets the flag again, because completing the deferred twice does nothing.
        check(incomingPreloadAudioOnly != null && !closeOnce.get()) { "Экран звонка уже закрыт." }
        mediaAllowedState.value = true
        admission.complete(Unit)
    }

    /** Requests a cleanup hangup; ignored once a hangup has been requested. */
    fun requestHangup() {
        // compareAndSet means the first request wins, so a later user request cannot replace a
        // cleanup request and the reverse.
        requestedHangup.compareAndSet(null, HangupRequest.CLEANUP)
    }

    /** Requests a hangup initiated by the user; ignored once a hangup has been requested. */
    fun requestUserHangup() {
        requestedHangup.compareAndSet(null, HangupRequest.USER)
    }

    /** Marks the call as joined while the session is open and media is allowed. */
    fun reportJoined() {
        // For incoming sessions this has no effect before admission, because media is still
        // disallowed.
        if (!closeOnce.get() && mediaAllowedState.value) joinedState.value = true
    }

    /** Ignored after the session has been closed. */
    fun setSystemMicrophoneMuted(muted: Boolean) {
        if (!closeOnce.get()) systemMuted.value = muted
    }

    private fun recordParticipation(phase: ParticipationPhase) {
        // A throwing diagnostic callback cannot break observation or cleanup.
        runCatching {
            participationDiagnostic(phase)
        }
    }

    private fun participationFailed() {
        // A failure sets OBSERVING_WITHOUT_OWN_ACCOUNT back to OBSERVING_UNKNOWN, which enables
        // decline by joined flag again; other states are kept.
        participationState.updateAndGet {
            if (it == ObservationState.OBSERVING_WITHOUT_OWN_ACCOUNT) {
                ObservationState.OBSERVING_UNKNOWN
            } else {
                it
            }
        }
        if (participationFailureRecorded.compareAndSet(false, true)) {
            recordParticipation(ParticipationPhase.FAILED)
        }
    }

    private fun publishParticipationSnapshot(includesAccount: Boolean) {
        // This is a compare-and-set retry loop. It repeats only if the state changed between get
        // and compareAndSet, and it gives up once the session is closed or no longer current.
        while (!closeOnce.get() && isCurrentCallBinding()) {
            val current = participationState.get()
            if (!current.acceptsSnapshot) return
            val next = if (includesAccount) {
                ObservationState.OWN_ACCOUNT_OBSERVED
            } else {
                ObservationState.OBSERVING_WITHOUT_OWN_ACCOUNT
            }
            if (participationState.compareAndSet(current, next)) {
                // Only the move to OWN_ACCOUNT_OBSERVED is reported; absence snapshots are not.
                if (includesAccount) {
                    recordParticipation(
                        ParticipationPhase.OWN_ACCOUNT_OBSERVED,
                    )
                }
                return
            }
        }
    }

    private fun startParticipationObservation() {
        // Observation runs only for incoming sessions, only once, and only while the session is
        // open and current.
        if (
            incomingPreloadAudioOnly == null ||
            closeOnce.get() ||
            !isCurrentCallBinding() ||
            participationState.get() != ObservationState.NOT_STARTED
        ) {
            return
        }
        try {
            val handle = room.subscribeToStateEvents(
                StateEventType.CallMember,
                participationListener,
            )
            recordParticipation(ParticipationPhase.ATTACHED)
            participationHandle.set(handle)
            // If the state moved during subscription or the session ended, the handle that was
            // just stored is torn down at once.
            if (!participationState.compareAndSet(
                    ObservationState.NOT_STARTED,
                    ObservationState.OBSERVING_UNKNOWN,
                ) || closeOnce.get() || !isCurrentCallBinding()
            ) {
                stopParticipationObservation()
                return
            }
            // The initial signal produces a first snapshot without waiting for a state event.
            participationUpdates.trySend(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            participationFailed()
        }
    }

    private fun stopParticipationObservation() {
        // OWN_ACCOUNT_OBSERVED is kept as the final result; every other state becomes STOPPED, so
        // no further snapshots apply.
        participationState.updateAndGet { current ->
            if (current == ObservationState.OWN_ACCOUNT_OBSERVED) {
                current
            } else {
                ObservationState.STOPPED
            }
        }
        participationUpdates.close()
        // getAndSet ensures that only one caller cancels a given handle; later calls return here.
        val handle = participationHandle.getAndSet(null) ?: return
        // Runs on cleanupScope because close cancels this session's own scope right after calling
        // this.
        cleanupScope.launch(Dispatchers.IO) {
            var cancelled = false
            var detached = false
            runCatching { handle.cancel() }
                .onSuccess { cancelled = true }
            runCatching { handle.close() }
                .onSuccess { detached = true }
            // DETACHED requires both cancel and close to succeed; otherwise the failure path runs,
            // and it reports FAILED only if nothing was reported earlier.
            if (cancelled && detached) {
                recordParticipation(ParticipationPhase.DETACHED)
            } else {
                participationFailed()
            }
        }
    }

    fun sendFromWebView(message: String) {
        // The size limit is checked on the raw message and again after rewriting, since the
        // rewrites can make it longer.
        if (message.length > MAX_WIDGET_MESSAGE_LENGTH) return
        // If the direct rewrite leaves the message unchanged, it is sent without the privacy check
        // below.
        val compatibleMessage = MatrixRtcMembershipCompat.widgetMessage(message, widgetId, boundRoomId)
        val directMessage = MatrixRtcDirectNotification.widgetMessage(
            compatibleMessage,
            widgetId,
            boundRoomId,
            directPeerUserId,
        )
        if (directMessage.length > MAX_WIDGET_MESSAGE_LENGTH) return
        val requestId = rpcDiagnostics?.receivedFromWidget(message)
        // Returns at once. The send waits for admission in its own coroutine, so messages sent
        // before admitIncomingCall are held rather than dropped.
        scope.launch {
            try {
                admission.await()
                rpcDiagnostics?.mark(requestId, MatrixWidgetRpcDiagnostics.Phase.ADMITTED)
                if (directMessage != compatibleMessage) {
                    // An addressed message is only sent while the room is still a two-member encrypted direct chat.
                    val roomInfo = room.roomInfo()
                    val stillPrivate = try {
                        client.userId() == boundUserId &&
                            room.membership() == Membership.JOINED &&
                            room.isEncrypted() &&
                            (roomInfo.isDirect || roomInfo.isDm) &&
                            roomInfo.joinedMembersCount == 2uL &&
                            roomInfo.activeMembersCount == 2uL
                    } finally {
                        // Releases the native roomInfo object whether or not the check passes.
                        roomInfo.destroy()
                    }
                    // With bound user A and peer B, active humans {A, B} pass; {A} or {A, B, C}
                    // throws.
                    if (!stillPrivate || room.activeHumanMemberIds().toSet() != setOf(boundUserId, directPeerUserId)) {
                        throw IllegalStateException("Состав личного чата изменился. Открой звонок заново.")
                    }
                }
                rpcDiagnostics?.mark(requestId, MatrixWidgetRpcDiagnostics.Phase.SEND_START)
                driverAndHandle.handle.send(directMessage)
                rpcDiagnostics?.mark(requestId, MatrixWidgetRpcDiagnostics.Phase.SEND_RETURN)
            } catch (cause: CancellationException) {
                rpcDiagnostics?.finish(requestId, MatrixWidgetRpcDiagnostics.Phase.CANCELLED)
                throw cause
            } catch (cause: Throwable) {
                rpcDiagnostics?.finish(requestId, MatrixWidgetRpcDiagnostics.Phase.FAILED)
                mutableError.value = cause.localizedMessage?.takeIf(String::isNotBlank)
                    ?: "Не удалось передать команду звонка в Matrix."
            }
        }
    }

    /**
     * Closes a diagnostics record by request id; a null id is passed through unchanged.
     */
    internal fun widgetResponseDelivered(requestId: String?) {
        rpcDiagnostics?.finish(requestId, MatrixWidgetRpcDiagnostics.Phase.JS_OBSERVER_CALLBACK)
    }

    override fun close() {
        // Setting closeOnce first makes concurrent checks in other methods see the session as
        // closed before teardown begins.
        if (!closeOnce.compareAndSet(false, true)) return
        mediaAllowedState.value = false
        // Cancelling admission makes waiting sends end through their CancellationException branch,
        // which records CANCELLED.
        admission.cancel()
        rpcDiagnostics?.close()
        stopParticipationObservation()
        scope.coroutineContext[Job]?.cancel()
        releaseRoomSubscription()
        incoming.close()
        try {
            driverAndHandle.handle.close()
            driverAndHandle.driver.close()
        } finally {
            // closed is published even if closing the native handle or driver throws.
            closedState.value = true
        }
    }

    private companion object {
        /**
         * The limit is counted in String.length, which is UTF-16 code units.
         */
        const val MAX_WIDGET_MESSAGE_LENGTH = 1_000_000
    }
}
