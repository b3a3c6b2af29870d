/*
 * Fetches one user's profile by Matrix user ID directly from the given SDK client.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.UserProfile

internal suspend fun fetchUserProfile(
    activeClient: Client,
    userId: String,
): UserProfile = activeClient.getProfile(userId)
