/*
 * Maps a value to its position in a fixed, ordered list of SDK subtypes or exception classes, and
 * releases objects of several resource kinds through whichever release call each kind has.
 * closeResource hands executors to shutdownExecutor and anything unrecognised to rejectResource,
 * which throws. Each dispatcher validates start first, then handles null, then tests the types in
 * order, so a caller that rejects a match can resume by passing the next position as start.
 */
package ru.garsanor.messenger.data

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.MessageLikeEventContent
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.NotificationStatus
import org.matrix.rustcomponents.sdk.SessionVerificationData
import org.matrix.rustcomponents.sdk.TimelineDiff
import org.matrix.rustcomponents.sdk.TimelineItemContent

/**
 * Type dispatchers return the position of the first listed type, starting at [start], that the value
 * is an instance of; -1 for a null value and -2 when no type from [start] on matches.
 */
object TypeSwitchDispatch {
    @JvmStatic
    fun closeResource(resource: Any?) {
        // AutoCloseable is tested first, so a resource that also matches a later branch is closed
        // through close(). A null resource falls to the else branch and throws.
        when (resource) {
            is AutoCloseable -> resource.close()
            is ExecutorService -> shutdownExecutor(resource)
            is TypedArray -> resource.recycle()
            is MediaMetadataRetriever -> resource.release()
            is MediaDrm -> resource.release()
            else -> rejectResource(resource)
        }
    }

    @JvmStatic
    fun shutdownExecutor(service: ExecutorService) {
        // The shared common pool is left running, since shutting it down would affect every user
        // of it.
        if (service !== ForkJoinPool.commonPool()) {
            // An executor that has already terminated is left untouched, so shutdown() is never
            // called on it.
            var terminated = service.isTerminated
            if (!terminated) {
                service.shutdown()
                var interrupted = false
                while (!terminated) {
                    try {
                        // Waiting in day-long slices inside the loop means the method returns only
                        // once the executor has actually terminated.
                        terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                    } catch (e: InterruptedException) {
                        // Only the first interrupt escalates to shutdownNow(). Later interrupts
                        // are absorbed and waiting continues.
                        if (!interrupted) {
                            service.shutdownNow()
                            interrupted = true
                        }
                    }
                }
                if (interrupted) {
                    // Restores the interrupt status that the catch block consumed, so the caller
                    // can still see it.
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun rejectResource(resource: Any?) {
        // Always throws, whatever the argument, including null.
        throw IllegalArgumentException()
    }

    @JvmStatic
    fun switchDispatch(value: Any?, start: Int): Int {
        // The bound is one more than the number of types, so start may equal the count. For
        // example, start 4 passes the check, but no test can match, so any non-null value yields
        // -2. A start outside 0..4 throws IndexOutOfBoundsException even when value is null.
        Objects.checkIndex(start, 5)
        if (value == null) return -1
        if (start <= 0 && value is MessageType.Image) return 0
        if (start <= 1 && value is MessageType.File) return 1
        if (start <= 2 && value is MessageType.Audio) return 2
        // Trace: an Audio value with start 2 returns 2. The same value with start 3 skips the
        // Audio test, fails Video, and returns -2.
        if (start <= 3 && value is MessageType.Video) return 3
        return -2
    }

    @JvmStatic
    fun switchDispatchLatestEventValue(value: Any?, start: Int): Int {
        Objects.checkIndex(start, 4)
        if (value == null) return -1
        if (start <= 0 && value is LatestEventValue.Remote) return 0
        if (start <= 1 && value is LatestEventValue.Local) return 1
        if (start <= 2 && value is LatestEventValue.RemoteInvite) return 2
        return -2
    }

    @JvmStatic
    fun switchDispatchTimelineItemContent(value: Any?, start: Int): Int {
        Objects.checkIndex(start, 3)
        if (value == null) return -1
        if (start <= 0 && value is TimelineItemContent.RtcNotification) return 0
        if (start <= 1 && value is TimelineItemContent.CallInvite) return 1
        return -2
    }

    @JvmStatic
    fun switchDispatchVerificationData(value: Any?, start: Int): Int {
        Objects.checkIndex(start, 3)
        if (value == null) return -1
        if (start <= 0 && value is SessionVerificationData.Emojis) return 0
        if (start <= 1 && value is SessionVerificationData.Decimals) return 1
        return -2
    }

    @JvmStatic
    fun switchDispatchRecoveryProgress(value: Any?, start: Int): Int {
        Objects.checkIndex(start, 7)
        if (value == null) return -1
        if (start <= 0 && value is EnableRecoveryProgress.Starting) return 0
        if (start <= 1 && value is EnableRecoveryProgress.CreatingBackup) return 1
        if (start <= 2 && value is EnableRecoveryProgress.CreatingRecoveryKey) return 2
        if (start <= 3 && value is EnableRecoveryProgress.BackingUp) return 3
        if (start <= 4 && value is EnableRecoveryProgress.RoomKeyUploadError) return 4
        if (start <= 5 && value is EnableRecoveryProgress.Done) return 5
        return -2
    }

    @JvmStatic
    fun switchDispatchTimelineDiff(value: Any?, start: Int): Int {
        // Eleven diff kinds give a bound of 12. Clear is reachable only when start is 10 or less.
        Objects.checkIndex(start, 12)
        if (value == null) return -1
        if (start <= 0 && value is TimelineDiff.Reset) return 0
        if (start <= 1 && value is TimelineDiff.Append) return 1
        if (start <= 2 && value is TimelineDiff.PushBack) return 2
        if (start <= 3 && value is TimelineDiff.PushFront) return 3
        if (start <= 4 && value is TimelineDiff.Set) return 4
        if (start <= 5 && value is TimelineDiff.Insert) return 5
        if (start <= 6 && value is TimelineDiff.Remove) return 6
        if (start <= 7 && value is TimelineDiff.Truncate) return 7
        if (start <= 8 && value is TimelineDiff.PopBack) return 8
        if (start <= 9 && value is TimelineDiff.PopFront) return 9
        if (start <= 10 && value is TimelineDiff.Clear) return 10
        return -2
    }

    @JvmStatic
    fun switchDispatchSessionError(value: Any?, start: Int): Int {
        Objects.checkIndex(start, 3)
        if (value == null) return -1
        // The tests run in this order, so an exception that matched both types would report 0.
        if (start <= 0 && value is SavedSessionConnectionException) return 0
        // This test is against java.util.concurrent.CancellationException, which the file imports.
        if (start <= 1 && value is CancellationException) return 1
        return -2
    }

    @JvmStatic
    fun switchDispatchNotificationStatus(value: Any?, start: Int): Int {
        // Only two notification statuses are listed. Any other non-null status returns -2 for
        // every start.
        Objects.checkIndex(start, 3)
        if (value == null) return -1
        if (start <= 0 && value is NotificationStatus.EventNotFound) return 0
        if (start <= 1 && value is NotificationStatus.EventRedacted) return 1
        return -2
    }

    @JvmStatic
    fun switchDispatchMessageLikeContent(value: Any?, start: Int): Int {
        Objects.checkIndex(start, 3)
        if (value == null) return -1
        // Only RtcNotification and RoomEncrypted contents are distinguished. Every other
        // message-like content returns -2.
        if (start <= 0 && value is MessageLikeEventContent.RtcNotification) return 0
        if (start <= 1 && value is MessageLikeEventContent.RoomEncrypted) return 1
        return -2
    }
}
