/*
 * Implements the SDK's room-list loading-state listener while discarding every update.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.RoomListLoadingState
import org.matrix.rustcomponents.sdk.RoomListLoadingStateListener

internal class RoomsLoadingListener : RoomListLoadingStateListener {
    override fun onUpdate(state: RoomListLoadingState) = Unit
}
