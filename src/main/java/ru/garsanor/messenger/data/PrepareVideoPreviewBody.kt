/*
 * Fetches a video attachment's bytes through the client, checks that they are non-empty and at
 * most 32 MiB, and writes them to a new temp file in the playback cache, returning that file's
 * absolute path. The media source is closed right after the fetch, and the byte array is zeroed on
 * every exit path.
 */
package ru.garsanor.messenger.data

import java.io.File
import java.io.FileOutputStream
import org.matrix.rustcomponents.sdk.MediaSource

internal suspend fun MatrixRepository.prepareVideoPreviewBody(attachment: ChatAttachment): String {
    require(attachment.kind == "video" || attachment.mimeType.startsWith("video/", ignoreCase = true)) {
        "Это вложение не является видео."
    }
    val source = MediaSource.fromJson(attachment.sourceJson)
    val content = try {
        requireClient().getMediaContent(source)
    } finally {
        source.close()
    }
    try {
        require(content.isNotEmpty()) { "Видеофайл пустой." }
        require(content.size <= 33_554_432) {
            "Видео больше 32 МиБ и не помещается в безопасный предпросмотр. Сохрани его на устройство."
        }
        val directory = playbackCacheDirectory.await()
        // mkdirs returns false when the directory already exists, so this fails only if the path
        // is still not a directory.
        if (!directory.mkdirs() && !directory.isDirectory) error("Не удалось подготовить кэш для видео.")
        val file = File.createTempFile("video-", videoPreviewExtension(attachment), directory)
        try {
            FileOutputStream(file).use { output -> output.write(content) }
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
        return file.absolutePath
    } finally {
        content.fill(0)
    }
}
