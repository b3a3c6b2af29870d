package ru.garsanor.messenger.notifications

import android.telecom.DisconnectCause
import kotlinx.coroutines.launch
import ru.garsanor.messenger.GarsanorApplication
import ru.garsanor.messenger.notifications.IncomingCallTelecom.Entry

/**
 * Подписывается на отмену ожидающего входящего звонка; возвращает подписку.
 */
internal suspend fun watchIncomingCall(entry: Entry): AutoCloseable =
    (entry.context as GarsanorApplication).matrixRepository.watchPendingIncomingCall(entry.stored.invite) {
        // The callback only launches work, so the check below runs against whatever entry is
        // current when that coroutine executes.
        IncomingCallTelecom.scope.launch {
            // Снимает звонок, только если запись всё ещё текущая, не завершается и не принята.
            if (IncomingCallTelecom.current === entry && !entry.ending && entry.session == null) {
                // Identity comparison: a newer entry for the same call does not match.
                IncomingCallStore.dismiss(
                    entry.context,
                    entry.stored.nonce,
                    DisconnectCause.REMOTE,
                )
            }
        }
    }
