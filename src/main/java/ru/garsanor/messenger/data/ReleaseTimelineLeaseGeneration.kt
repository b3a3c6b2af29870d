package ru.garsanor.messenger.data

import kotlinx.coroutines.sync.withLock

/** Under the timeline mutex, clears the timeline if the lease still owns the current generation. */
internal suspend fun MatrixRepository.releaseTimelineLeaseGeneration(lease: MatrixRepository.TimelineLease) {
    timelineMutex.withLock {
        // A stale lease leaves the newer timeline alone. Bumping the generation makes a repeated
        // release a no-op.
        if (lease.generation == timelineGeneration) {
            timelineGeneration += 1
            clearTimelineLocked()
        }
    }
}
