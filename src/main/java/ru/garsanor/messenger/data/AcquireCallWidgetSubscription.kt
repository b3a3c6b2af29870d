package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.Client

/** Acquires an active room subscription only while the client and call binding are still the expected ones. */
internal suspend fun MatrixRepository.acquireCallWidgetSubscription(
    activeClient: Client,
    callSubscriptions: CallRoomSubscriptions,
    roomId: String,
): AutoCloseable {
    // Throws IllegalStateException if the client or call binding changed during suspension, so no
    // subscription is taken for a replaced profile.
    check(client === activeClient && callRoomBinding?.subscriptions === callSubscriptions) {
        "Профиль звонка изменился."
    }
    return callSubscriptions.acquire(roomId, CallRoomSubscriptions.Kind.ACTIVE)
}
