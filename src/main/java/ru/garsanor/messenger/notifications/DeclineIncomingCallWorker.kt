package ru.garsanor.messenger.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import ru.garsanor.messenger.GarsanorApplication
import ru.garsanor.messenger.data.DeclineIncomingCallAction

/**
 * Sends the decline of a ringing call (IncomingCallWork.decline) through DeclineIncomingCallAction.
 */
internal class DeclineIncomingCallWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val invite = VerifiedIncomingCall(
            inputData.getString("account") ?: return Result.success(),
            inputData.getString("room") ?: return Result.success(),
            inputData.getString("event") ?: return Result.success(),
            inputData.getString("caller") ?: return Result.success(),
            inputData.getLong("expires", 0L),
            inputData.getBoolean("audio", false),
            inputData.getBoolean("ring", false),
        )
        return try {
            DeclineIncomingCallAction(invite, (applicationContext as GarsanorApplication).matrixRepository)()
            Result.success()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            CallResolutionDiagnostics.record(applicationContext, CallResolutionDiagnostics.Stage.CALL_DECLINE_SKIPPED, error)
            // A failed send is retried with the queued backoff while the call still rings; a missing
            // "expires" reads as 0, which never retries.
            if (invite.expiresAtMillis > System.currentTimeMillis()) Result.retry() else Result.success()
        }
    }
}
