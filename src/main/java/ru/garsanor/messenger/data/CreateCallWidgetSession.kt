/*
 * Builds a Matrix call widget session for one room, checking in order that the client and sync
 * service are ready, LiveKit RTC is supported, the account has joined, the room is encrypted, a
 * call exists when one is required, and the account may publish call membership state. It then
 * picks a widget intent, creates virtual Element Call widget settings, and generates the webview
 * URL. It rewrites the URL fragment for group audio calls and accepted invitations. The result is
 * wrapped in a MatrixCallWidgetSession whose callbacks stay bound to this client and these room
 * subscriptions. For incoming preloads, a diagnostic stage is recorded after each step passes.
 */
package ru.garsanor.messenger.data

import android.net.Uri

import java.util.Locale
import java.util.UUID

import kotlin.jvm.internal.Ref
import kotlin.text.Regex

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientProperties
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.generateWebviewUrl
import org.matrix.rustcomponents.sdk.newVirtualElementCallWidget

import ru.garsanor.messenger.notifications.CallResolutionDiagnostics

import uniffi.matrix_sdk.EncryptionSystem
import uniffi.matrix_sdk.Intent
import uniffi.matrix_sdk.VirtualElementCallWidgetConfig
import uniffi.matrix_sdk.VirtualElementCallWidgetProperties
import uniffi.matrix_sdk_base.EncryptionState
import uniffi.ruma_events.stateEventTypeFromString

internal suspend fun MatrixRepository.createCallWidgetSession(
    roomId: String,
    audioOnly: Boolean,
    darkTheme: Boolean,
    acceptedInvitation: Boolean,
    requireExisting: Boolean,
    preloadIncoming: Boolean,
    created: Ref.ObjectRef<MatrixCallWidgetSession>,
): MatrixCallWidgetSession {
    // Stages are recorded only for incoming preloads, so the last stage recorded before a failure
    // shows which step had already succeeded.
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_SETUP_STARTED,
        )
    }
    val client = requireClient()

    val syncService = syncService ?: error("Синхронизация звонка ещё не готова.")
    // The same subscriptions object is captured by the session callbacks and is later compared by
    // identity in isCurrentCallBinding.
    val callSubscriptions = callSubscriptionsFor(client, syncService)

    // A preload must target an accepted, existing call; preloadIncoming=true with
    // requireExisting=false throws IllegalArgumentException before any room lookup.
    if (preloadIncoming) {
        require(acceptedInvitation && requireExisting) {
            "Сначала выбери действующий входящий звонок."
        }
    }
    require(client.isLivekitRtcSupported()) {
        "На homeserver пока не настроены групповые звонки."
    }
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_FEATURES_READY,
        )
    }

    val room = client.getRoom(roomId) ?: error("Чат больше недоступен")
    require(room.membership() == Membership.JOINED) {
        "Сначала вступи в чат, чтобы начать звонок."
    }

    val roomInfo = room.roomInfo()
    require(roomInfo.encryptionState == EncryptionState.ENCRYPTED) {
        "Звонки доступны только в чатах со сквозным шифрованием."
    }
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_ROOM_READY,
        )
    }

    // Either flag marks the room as a DM; this value also selects the DM intents below.
    val isDm = roomInfo.isDm || roomInfo.isDirect
    // The peer is only resolved for a strict two-person DM that contains the own account.
    val remoteUserId = if (isDm && roomInfo.joinedMembersCount == 2uL && roomInfo.activeMembersCount == 2uL) {
        // Example: active ids [me, bob, bob] become [me, bob] after distinct, giving bob; three
        // distinct ids, or a list without the own id, give null.
        room.activeHumanMemberIds()
            .distinct()
            .takeIf { it.size == 2 && it.contains(client.userId()) }
            ?.singleOrNull { it != client.userId() }
    } else {
        null
    }

    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_PEER_READY,
        )
    }

    // Checked only when requireExisting is set: without an ongoing room call this throws.
    if (requireExisting) {
        require(roomInfo.hasRoomCall) {
            "Собеседник уже завершил звонок."
        }
    }

    // The own account must be allowed to publish its MatrixRTC call membership state.
    val canStartCall = room.getPowerLevels()
        .use { powerLevels ->
            powerLevels.canOwnUserSendState(
                stateEventTypeFromString("org.matrix.msc3401.call.member"),
            )
        }
    require(canStartCall) {
        "Попроси владельца чата включить звонки для участников в меню чата."
    }
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_POWER_READY,
        )
    }

    // The widget id and the client id below are independent random UUIDs, so each session gets
    // fresh ones.
    val widgetId = UUID.randomUUID().toString()
    // The order of branches matters: DM cases come first, so a DM with a call and audioOnly gives
    // JOIN_EXISTING_DM_VOICE. Group audio calls fall through to JOIN_EXISTING or START_CALL, and
    // their voice variant is applied later by rewriting the URL.
    val widgetIntent = when {
        isDm && roomInfo.hasRoomCall && audioOnly -> Intent.JOIN_EXISTING_DM_VOICE
        isDm && roomInfo.hasRoomCall -> Intent.JOIN_EXISTING_DM
        isDm && audioOnly -> Intent.START_CALL_DM_VOICE
        isDm -> Intent.START_CALL_DM
        roomInfo.hasRoomCall -> Intent.JOIN_EXISTING
        else -> Intent.START_CALL
    }

    // Both constructors take positional arguments, so the meaning of each slot depends on its
    // position. preloadIncoming is passed into the config, and encryption uses per-participant
    // keys.
    val widgetSettings = newVirtualElementCallWidget(
        VirtualElementCallWidgetProperties(
            // App-bundled Element Call served through the WebView asset loader domain.
            "https://appassets.androidplatform.net/element-call/index.html",
            widgetId,
            null,
            null,
            null,
            EncryptionSystem.PerParticipantKeys,
            null,
            null,
            null,
            null,
            null,
            null,
        ),
        VirtualElementCallWidgetConfig(
            widgetIntent,
            null,
            null,
            null,
            preloadIncoming,
            null,
            null,
            null,
            false,
            null,
            750u,
        ),
    )
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_SETTINGS_READY,
        )
    }

    // A fresh client id, the device's default locale tag and the chosen theme name are passed to
    // URL generation.
    val clientId = UUID.randomUUID().toString()
    val languageTag = Locale.getDefault().toLanguageTag()
    val themeName = if (darkTheme) "dark" else "light"
    val rawUrl = generateWebviewUrl(
        widgetSettings,
        room,
        ClientProperties(
            clientId = clientId,
            languageTag = languageTag,
            theme = themeName,
        ),
    )
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_URL_READY,
        )
    }
    // Group audio calls rewrite the intent in the URL fragment to its voice variant.
    val audioOnlyGroupUrl = if (audioOnly && !isDm) {
        val uri = Uri.parse(rawUrl)
        val fragment = uri.encodedFragment.orEmpty()
        // Group 1 keeps the delimiter (start, ? or &), so the replacement changes only the value.
        // Example: "/room?intent=start_call&x=1" becomes "/room?intent=start_call_voice&x=1". If
        // no intent parameter is present, the require below throws.
        val intentPattern = Regex("""(^|[?&])intent=[^&]*""")
        require(intentPattern.containsMatchIn(fragment)) {
            "Не удалось настроить аудиозвонок."
        }
        // The voice intent follows hasRoomCall, mirroring the group branches of widgetIntent.
        val audioIntent = if (roomInfo.hasRoomCall) {
            "join_existing_voice"
        } else {
            "start_call_voice"
        }
        val adjustedFragment = intentPattern.replace(fragment) { match ->
            "${match.groupValues[1]}intent=$audioIntent"
        }
        uri.buildUpon()
            .encodedFragment(adjustedFragment)
            .build()
            .toString()
    } else {
        rawUrl
    }
    // This works on the URL from the audio step, so both rewrites can apply to one fragment.
    val webUrl = if (acceptedInvitation) {
        // Accepting an invitation always requires an existing call. The preload check above
        // applies only to preloads.
        require(requireExisting) {
            "Сначала выбери действующий входящий звонок."
        }
        val uri = Uri.parse(audioOnlyGroupUrl)
        val fragment = uri.encodedFragment.orEmpty()
        val skipLobbyPattern = Regex("""(^|[?&])skipLobby=[^&]*""")
        // An existing skipLobby value is forced to true; otherwise "&skipLobby=true" is appended.
        // With an empty fragment this gives "&skipLobby=true".
        val acceptedFragment = if (skipLobbyPattern.containsMatchIn(fragment)) {
            skipLobbyPattern.replace(fragment) { match ->
                "${match.groupValues[1]}skipLobby=true"
            }
        } else {
            "$fragment&skipLobby=true"
        }
        uri.buildUpon()
            .encodedFragment(acceptedFragment)
            .build()
            .toString()
    } else {
        audioOnlyGroupUrl
    }
    // The audio-only hint reaches the session only for preloads and is null otherwise.
    val applyAudioOnlyMode = if (preloadIncoming) {
        audioOnly
    } else {
        null
    }

    // Diagnostics and the session both use the id reported by widgetSettings.
    val diagnostics = MatrixWidgetRpcDiagnostics.create(
        context = appContext,
        widgetId = widgetSettings.widgetId,
    )
    // The callbacks capture client, callSubscriptions and roomId. retainRoomSubscription acquires
    // a room subscription on demand, and isCurrentCallBinding lets the session test whether the
    // repository still holds this exact client and these subscriptions.
    val callSession = MatrixCallWidgetSession(
        url = webUrl,
        widgetId = widgetSettings.widgetId,
        room = room,
        settings = widgetSettings,
        client = client,
        directPeerUserId = remoteUserId,
        incomingPreloadAudioOnly = applyAudioOnlyMode,
        rpcDiagnostics = diagnostics,
        retainRoomSubscription = {
            acquireCallWidgetSubscription(client, callSubscriptions, roomId)
        },
        isCurrentCallBinding = {
            isCurrentCallBinding(client, callSubscriptions)
        },
        cleanupScope = backgroundScope,
        participationDiagnostic = { phase ->
            val stage = when (phase) {
                // Each participation phase maps to exactly one stage. These stages are recorded
                // whether or not this is a preload.
                MatrixCallWidgetSession.ParticipationPhase.ATTACHED ->
                    CallResolutionDiagnostics.Stage.CALL_PARTICIPATION_WATCH_ATTACHED
                MatrixCallWidgetSession.ParticipationPhase.OWN_ACCOUNT_OBSERVED ->
                    CallResolutionDiagnostics.Stage.CALL_OWN_ACCOUNT_PARTICIPATION_OBSERVED
                MatrixCallWidgetSession.ParticipationPhase.FAILED ->
                    CallResolutionDiagnostics.Stage.CALL_PARTICIPATION_WATCH_FAILED
                MatrixCallWidgetSession.ParticipationPhase.DETACHED ->
                    CallResolutionDiagnostics.Stage.CALL_PARTICIPATION_WATCH_DETACHED
            }
            CallResolutionDiagnostics.record(appContext, stage)
        },
    )
    // The session is written into the caller's ref before the final diagnostic and return, so the
    // caller holds it even if that last record call throws.
    created.element = callSession
    if (preloadIncoming) {
        CallResolutionDiagnostics.record(
            appContext,
            CallResolutionDiagnostics.Stage.WIDGET_PRELOAD_CREATED,
        )
    }
    return callSession
}

/**
 * Both checks use reference identity. The result is false once the repository's client is
 * replaced, its call binding is null, or the binding holds different subscriptions.
 */
private fun MatrixRepository.isCurrentCallBinding(
    client: Client,
    subscriptions: CallRoomSubscriptions,
): Boolean =
    this.client === client && callRoomBinding?.subscriptions === subscriptions
