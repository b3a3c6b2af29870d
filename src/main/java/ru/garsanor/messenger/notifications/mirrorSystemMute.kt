package ru.garsanor.messenger.notifications

import androidx.core.telecom.CallControlScope
import ru.garsanor.messenger.data.MatrixCallWidgetSession

/**
 * Mirrors the system mute state into the widget session; an initial unmuted
 * state is not forwarded.
 */
internal suspend fun mirrorSystemMute(
    control: CallControlScope,
    session: MatrixCallWidgetSession
) {
    var previous: Boolean? = null
    control.isMuted.collect { muted ->
        if (muted || previous != null) session.setSystemMicrophoneMuted(muted)
        previous = muted
    }
}
