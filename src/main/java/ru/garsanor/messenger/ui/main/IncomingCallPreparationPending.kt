/*
 * Declares an IllegalStateException subtype that always carries one fixed message.
 */
package ru.garsanor.messenger.ui.main

internal class IncomingCallPreparationPending :
    IllegalStateException("Не удалось проверить звонок. Проверь подключение и повтори ответ.")
