/*
 * Finds users to chat with. When the query maps to a single user id, it first tries a direct
 * profile lookup; otherwise it falls back to the server's user directory search. Each network call
 * is limited to 15 seconds. After each call, a cancelled coroutine or a replaced repository client
 * ends the search with an exception instead of returning results. The signed-in user is never
 * included.
 */
package ru.garsanor.messenger.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ErrorKind

internal suspend fun searchUsers(
    repository: MatrixRepository,
    query: String,
): List<ChatContact> {
    val clean = query.trim()
    // Trimmed queries shorter than two characters return an empty list without any network call.
    if (clean.length < 2) return emptyList()
    require(clean.length <= 255) { "Логин или имя должны быть короче 256 символов" }
    val activeClient = repository.requireClient()
    val currentUserId = activeClient.userId()

    localUserSearchTarget(clean, currentUserId)?.let { candidate ->
        if (candidate == currentUserId) return emptyList()
        val profile = try {
            withTimeoutOrNull(15_000L) { activeClient.getProfile(candidate) }
                ?: error("Поиск занял слишком много времени. Повтори попытку.")
        } catch (notFound: ClientException.MatrixApi) {
            // A missing profile becomes null instead of an error for NotFound, M_NOT_FOUND, or
            // M_UNKNOWN confirmed by the repository.
            if (
                notFound.kind != ErrorKind.NotFound &&
                notFound.code != "M_NOT_FOUND" &&
                (
                    notFound.code != "M_UNKNOWN" ||
                        !repository.confirmMissingProfile(activeClient, candidate)
                    )
            ) {
                throw notFound
            }
            null
        }
        coroutineContext.ensureActive()
        if (repository.client !== activeClient) throw CancellationException("Account changed during search")
        profile?.let {
            check(it.userId == candidate) { "Не удалось подтвердить найденный профиль" }
            return listOf(
                ChatContact(
                    userId = candidate,
                    displayName = it.displayName?.takeIf(String::isNotBlank) ?: candidate,
                ),
            )
        }
        // A full id containing "@" and ":" with no profile yields nothing; other queries continue
        // to the directory search.
        if (clean.startsWith("@") && clean.contains(":")) return emptyList()
    }

    val results = withTimeoutOrNull(15_000L) { searchUsersResults(activeClient, clean) }
        ?: error("Поиск занял слишком много времени. Повтори попытку.")
    coroutineContext.ensureActive()
    if (repository.client !== activeClient) throw CancellationException("Account changed during search")
    return results.results
        .filter { it.userId != currentUserId }
        .map { profile ->
            ChatContact(
                userId = profile.userId,
                displayName = profile.displayName?.takeIf(String::isNotBlank) ?: profile.userId,
            )
        }
}
