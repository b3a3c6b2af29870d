package ru.garsanor.messenger.ui.main

/**
 * Largest number of attachments allowed in one batch.
 */
private const val MAX_ATTACHMENTS_PER_BATCH = 10
