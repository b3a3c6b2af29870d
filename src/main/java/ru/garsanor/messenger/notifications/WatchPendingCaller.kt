package ru.garsanor.messenger.notifications

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.garsanor.messenger.notifications.IncomingCallTelecom.Entry

internal suspend fun watchPendingCaller(entry: Entry) {
    // Up to six attempts, each failure followed by 800 ms, about 4.8 s before the unavailable
    // stage is recorded.
    repeat(6) {
        // Запись уже не текущая, завершается или звонок принят.
        if (IncomingCallTelecom.current !== entry || entry.ending || entry.session != null) return
        var createdWatcher: AutoCloseable? = null
        val watch = try {
            withContext(Dispatchers.IO) { watchIncomingCall(entry).also { createdWatcher = it } }
        } catch (cancellation: CancellationException) {
            // Подписка, успевшая создаться до отмены, не должна остаться открытой.
            createdWatcher?.close()
            // Rethrown so the Throwable branch below does not swallow cancellation and keep
            // retrying.
            throw cancellation
        } catch (error: Throwable) {
            // Сбой наблюдения не отклоняет уже видимый звонок.
            CallResolutionDiagnostics.record(
                entry.context,
                CallResolutionDiagnostics.Stage.PENDING_CALL_WATCH_ERROR,
                error,
            )
            // null leads to a retry after the delay.
            null
        }
        if (watch != null) {
            // Запись могла смениться, пока создавалась подписка.
            if (IncomingCallTelecom.current !== entry || entry.ending || entry.session != null) {
                watch.close()
            } else {
                entry.pendingWatch = watch
            }
            // Any obtained watch ends the loop, whether it was kept or closed.
            return
        }
        // Повтор через паузу.
        delay(800L)
    }
    // Reached only when all six attempts failed.
    CallResolutionDiagnostics.record(
        entry.context,
        CallResolutionDiagnostics.Stage.PENDING_CALL_WATCH_UNAVAILABLE,
    )
}
