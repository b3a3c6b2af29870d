/*
 * Turns a search query into a Matrix user ID on the caller's own server. The query may be a full
 * @local:server ID or a bare 3–24 character login with an optional leading @. A caller ID with no
 * server part yields null.
 */
package ru.garsanor.messenger.data

import kotlin.text.Regex

private val matrixUserIdPattern = Regex("^@([a-zA-Z0-9._=+/-]{1,255}):([^\\s/]+)$")

private val localLoginPattern = Regex("^@?([a-zA-Z0-9._=-]{3,24})$")

fun localUserSearchTarget(query: String, ownUserId: String): String? {
    directMatrixUserIdTarget(query, ownUserId)?.let { return it }
    val local = localLoginPattern.matchEntire(query.trim()) ?: return null
    val server = ownUserId.substringAfter(':', "")
    if (server.isBlank()) return null
    // For example, the query Alice with own ID @me:Example.org gives @alice:example.org.
    return "@${local.groupValues[1].lowercase()}:${server.lowercase()}"
}

fun directMatrixUserIdTarget(query: String, ownUserId: String): String? {
    val match = matrixUserIdPattern.matchEntire(query.trim()) ?: return null
    val server = ownUserId.substringAfter(':', "")
    if (server.isBlank()) return null
    // A full ID on another server throws IllegalArgumentException instead of returning null, so
    // callers receive the message.
    require(match.groupValues[2].equals(server, ignoreCase = true)) {
        "Пока можно начинать чаты только с пользователями сервера $server."
    }
    return "@${match.groupValues[1].lowercase()}:${server.lowercase()}".also {
        require(it.toByteArray().size <= 255) { "Matrix ID слишком длинный." }
    }
}
