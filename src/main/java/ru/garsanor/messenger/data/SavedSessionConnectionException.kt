/*
 * Signals that a sign-in was saved but connecting to chats did not finish, and keeps the cause.
 */
package ru.garsanor.messenger.data

class SavedSessionConnectionException(cause: Throwable) : IllegalStateException(
    "Вход сохранён. Не удалось завершить подключение к чатам. Повтори подключение.",
    cause,
)
