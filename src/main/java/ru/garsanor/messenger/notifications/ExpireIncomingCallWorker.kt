package ru.garsanor.messenger.notifications

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs at the stored call's expiry (IncomingCallWork.expire). The store acts only if that call is
 * still the current one and has expired.
 */
internal class ExpireIncomingCallWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        inputData.getString("nonce")?.let { IncomingCallStore.expire(applicationContext, it) }
        return Result.success()
    }
}
