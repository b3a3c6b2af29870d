/*
 * Records the chosen attachment in shared state, then launches the save launcher with the
 * attachment's file name as its input.
 */
package ru.garsanor.messenger.ui.main

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import ru.garsanor.messenger.data.ChatAttachment

internal class SaveAttachmentHandler(
    private val attachmentSaver: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingAttachment: MutableState<ChatAttachment?>,
) : (ChatAttachment) -> Unit {
    override fun invoke(attachment: ChatAttachment) {
        // Stored before the launch so the state is set by the time a result comes back; a later
        // call replaces it.
        pendingAttachment.value = attachment
        attachmentSaver.launch(attachment.fileName)
    }
}
