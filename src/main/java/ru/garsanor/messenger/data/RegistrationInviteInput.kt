/*
 * Pulls a registration invite token out of user input, which may be a full invite link or a bare
 * token.
 */
package ru.garsanor.messenger.data

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Matched case-insensitively against the whole trimmed input. Group 1 is the 32–64 letters,
 * digits, `_` or `-` after "#invite=".
 */
private val registrationInviteLinkPattern = Regex(
    pattern = "^https://(?:(?:app\\.messenger\\.example/invite/)|(?:(?:www\\.)?messenger\\.example/))#invite=([A-Za-z0-9_-]{32,64})$",
    option = RegexOption.IGNORE_CASE,
)

fun registrationInviteFromLink(input: String): String? =
    registrationInviteLinkPattern.matchEntire(input.trim())?.groupValues?.get(1)

fun registrationInviteFromInput(input: String): String {
    val trimmed = input.trim()
    val candidate = registrationInviteFromLink(trimmed) ?: trimmed
    // Input that is not a link is kept only with whitespace removed and is cut to 64 characters,
    // for example "ab cd" → "abcd". Its characters are not checked.
    return candidate.filterNot(Char::isWhitespace).take(64)
}
