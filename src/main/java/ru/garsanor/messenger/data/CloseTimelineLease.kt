package ru.garsanor.messenger.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Releases the lease's timeline generation without being interrupted by cancellation. */
internal suspend fun MatrixRepository.closeTimelineLease(lease: MatrixRepository.TimelineLease) = withContext(NonCancellable) {
    // NonCancellable lets the release finish even if the caller is already cancelled.
    releaseTimelineLeaseGeneration(lease)
}
