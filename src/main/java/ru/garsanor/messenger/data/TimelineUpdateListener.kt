/*
 * This listener mirrors a room timeline into the caller-supplied knownItems list by applying each
 * SDK diff batch in order. After each batch it republishes the whole list as chat messages. Each
 * listener is bound to one timeline generation. When repository.timelineGeneration changes, its
 * batches are ignored, so a superseded listener leaves the list and the callback alone.
 * Index-based diffs that fall outside the list's current bounds are dropped instead of throwing.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.TimelineDiff
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineListener

class TimelineUpdateListener(
    private val generation: Long,
    private val repository: MatrixRepository,
    private val onMessages: (List<ChatMessage>) -> Unit,
    private val knownItems: MutableList<TimelineItem>,
    private val ownUserId: String
) : TimelineListener {
    override fun onUpdate(diff: List<TimelineDiff>) {
        // The generation is checked before mutating, so a stale listener never edits the shared
        // list.
        if (generation != repository.timelineGeneration) return

        diff.forEach { update ->
            when (update) {
                is TimelineDiff.Append -> knownItems += update.values
                is TimelineDiff.Clear -> knownItems.clear()
                is TimelineDiff.PushFront -> knownItems.add(0, update.value)
                is TimelineDiff.PushBack -> knownItems += update.value
                is TimelineDiff.PopFront -> {
                    if (knownItems.isNotEmpty()) knownItems.removeAt(0)
                }

                is TimelineDiff.PopBack -> {
                    if (knownItems.isNotEmpty()) {
                        knownItems.removeAt(knownItems.lastIndex)
                    }
                }

                is TimelineDiff.Insert -> {
                    // Insert accepts index == size, which appends. For example, with size 3, index
                    // 3 appends and index 4 is ignored.
                    if (update.index.toInt() in 0..knownItems.size) {
                        knownItems.add(update.index.toInt(), update.value)
                    }
                }

                is TimelineDiff.Set -> {
                    if (update.index.toInt() in knownItems.indices) {
                        knownItems[update.index.toInt()] = update.value
                    }
                }

                is TimelineDiff.Remove -> {
                    if (update.index.toInt() in knownItems.indices) {
                        knownItems.removeAt(update.index.toInt())
                    }
                }

                is TimelineDiff.Truncate -> {
                    // Truncate keeps the first length items, and the clamp keeps the loop bounded.
                    // For example, with size 5 and length 2, the last three items are removed; a
                    // length above size removes nothing.
                    val length = update.length.toInt().coerceIn(0, knownItems.size)
                    while (knownItems.size > length) {
                        knownItems.removeAt(knownItems.lastIndex)
                    }
                }

                is TimelineDiff.Reset -> {
                    knownItems.clear()
                    knownItems += update.values
                }
            }
        }

        // The generation is checked again after applying the diffs. Items for which toChatMessage
        // returns null are left out of the published list.
        if (generation == repository.timelineGeneration) {
            onMessages(
                knownItems.mapNotNull {
                    repository.toChatMessage(it, ownUserId)
                }
            )
        }
    }
}
