/*
 * Failure carrying a status code, optional retry-after seconds and account code.
 */
package ru.garsanor.messenger.data

class AccountServiceException(
    message: String,
    val statusCode: Int,
    val retryAfterSeconds: Int = 0,
    val accountCode: String? = null,
) : IllegalStateException(message)
