/*
 * Prepares the widget session for a verified incoming call, while a parallel task waits for the
 * call's foreground and re-resolves the push notification. A session kept in prepared is reused
 * unless it is closed, and the session is written back so a retry can pick it up. The session is
 * then attached to state and to the matching incomingCancellation. Only a resolved Call with
 * identical invite fields is accepted. Retry, or an activity that is not resumed, raises
 * IncomingCallPreparationPending; any other result dismisses the call and fails.
 */
package ru.garsanor.messenger.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import ru.garsanor.messenger.data.MatrixCallWidgetSession
import ru.garsanor.messenger.notifications.ResolvedPushNotification
import ru.garsanor.messenger.notifications.VerifiedIncomingCall

internal suspend fun MessengerViewModel.prepareIncomingSession(
    scope: CoroutineScope,
    prepared: Ref.ObjectRef<MatrixCallWidgetSession?>,
    invite: VerifiedIncomingCall,
    nonce: String,
    generation: Long
): MatrixCallWidgetSession {
    val metadata = scope.async {
        awaitIncomingCallForeground(nonce, invite, generation)
        repository.resolvePushNotification(
            invite.accountId,
            invite.roomId,
            invite.eventId
        )
    }
    // Проверка приглашения идёт параллельно с подготовкой сессии.
    val session = prepared.element
        ?.takeIf { it.closed.value != true }
        ?: repository.createCallWidgetSession(
            invite.roomId,
            invite.audioOnly,
            false,
            true,
            true,
            true
        )
    // Stored before the checks below, so a later attempt reuses this session even if this one
    // throws.
    prepared.element = session
    requireCurrentIncomingCall(nonce, invite, generation)
    check(session.mediaAllowed.value != true) {
        "Подготовка звонка уже завершилась."
    }
    // A cancellation from another generation becomes null instead of being attached to this
    // session.
    incomingCancellation = incomingCancellation
        ?.takeIf { it.generation == generation }
        ?.copy(session = session)
    mutableState.update { it.copy(callSession = session) }
    when (val resolved = metadata.await()) {
        is ResolvedPushNotification.Call -> {
            if (resolved.invite.accountId != invite.accountId ||
                resolved.invite.roomId != invite.roomId ||
                resolved.invite.eventId != invite.eventId ||
                resolved.invite.callerId != invite.callerId ||
                resolved.invite.audioOnly != invite.audioOnly ||
                resolved.invite.ringing != invite.ringing
            ) {
                throw IllegalStateException("Приглашение в звонок изменилось. Открой его заново.")
            }
        }

        ResolvedPushNotification.Retry -> throw IncomingCallPreparationPending()

        else ->
            {
                repository.dismissIncomingCall(nonce)
                throw IllegalStateException("Звонок уже завершён или недоступен.")
            }
    }
    // Repeated after the suspending await, so a call replaced while it ran is caught.
    requireCurrentIncomingCall(nonce, invite, generation)
    val presence = incomingCallActivity.value
    // A null presence counts as not resumed.
    if (presence?.resumed != true) {
        throw IncomingCallPreparationPending()
    }
    return session
}
