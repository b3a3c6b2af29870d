/*
 * Asks the client's user directory for at most ten users matching the trimmed term.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SearchUsersResults

internal suspend fun searchUsersResults(
    activeClient: Client,
    clean: String,
): SearchUsersResults = activeClient.searchUsers(searchTerm = clean, limit = 10u)
