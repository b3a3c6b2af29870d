/*
 * Disconnects the entry's Telecom controls with the given cause, or returns null when it has no
 * controls.
 */
package ru.garsanor.messenger.notifications

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlResult

internal suspend fun IncomingCallTelecom.Entry.disconnectControls(
    supportedCause: Int,
): CallControlResult? {
    val controls = controls ?: return null
    return controls.disconnect(DisconnectCause(supportedCause))
}
