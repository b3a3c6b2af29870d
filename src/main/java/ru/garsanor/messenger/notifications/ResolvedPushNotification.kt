/*
 * Outcomes of resolving a push: a verified call, a message, a retry, or suppression.
 */
package ru.garsanor.messenger.notifications

internal sealed interface ResolvedPushNotification {
    data class Call(val invite: VerifiedIncomingCall) : ResolvedPushNotification

    data object Message : ResolvedPushNotification

    data object Retry : ResolvedPushNotification

    data object Suppressed : ResolvedPushNotification
}
