/*
 * Downloads an attachment's media into a new temp file in the playback cache so it can be played
 * from disk.
 */
package ru.garsanor.messenger.data

import java.io.File
import java.io.FileOutputStream

import org.matrix.rustcomponents.sdk.MediaSource

suspend fun MatrixRepository.stageAttachmentForPlayback(attachment: ChatAttachment): File {
    val source = MediaSource.fromJson(attachment.sourceJson)
    val bytes = try {
        requireClient().getMediaContent(source)
    } finally {
        source.close()
    }
    try {
        // Content must be from 1 byte up to 32 MiB.
        require(bytes.isNotEmpty()) { "Аудиофайл пустой." }
        require(bytes.size <= 32 * 1024 * 1024) {
            "Аудиофайл слишком большой для воспроизведения на этом устройстве."
        }
        val directory = playbackCacheDirectory.await()
        directory.mkdirs()
        val file = File.createTempFile("audio-", ".media", directory)
        try {
            FileOutputStream(file).use { it.write(bytes) }
            return file
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    } finally {
        // The downloaded bytes are zeroed on success and on failure; a partly written file has
        // already been deleted.
        bytes.fill(0)
    }
}
