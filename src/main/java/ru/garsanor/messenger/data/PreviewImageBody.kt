/*
 * Fetches an image attachment and first decodes only its bounds, then decodes an ARGB_8888 bitmap
 * with a power-of-two sample size that keeps it within the preview limits. The fetched bytes are
 * zeroed in the finally block whether decoding succeeds or fails.
 */
package ru.garsanor.messenger.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max
import org.matrix.rustcomponents.sdk.MediaSource

internal suspend fun MatrixRepository.previewImageBody(attachment: ChatAttachment): Bitmap {
    require(attachment.mimeType.startsWith("image/", ignoreCase = true)) {
        "Это вложение не является изображением."
    }
    val source = MediaSource.fromJson(attachment.sourceJson)
    val content = try {
        requireClient().getMediaContent(source)
    } finally {
        source.close()
    }
    try {
        require(content.isNotEmpty()) { "Изображение пустое." }
        require(content.size <= 33_554_432) {
            "Изображение слишком большое для предпросмотра."
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
        // outHeight, which stay non-positive for unreadable data.
        BitmapFactory.decodeByteArray(content, 0, content.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Не удалось прочитать изображение." }
        // Double the sample size until both the longest side and the pixel count fit the preview limits.
        var sampleSize = 1
        // Example: for 4000x3000 the longest side is 4000 at size 1 and 2000 at size 2, then
        // 1000x750 at size 4 passes both checks with 750,000 pixels.
        while (
            max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > 1600 ||
            bounds.outWidth.toLong() / sampleSize * (bounds.outHeight / sampleSize) > 2_500_000L
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(content, 0, content.size, options)
            ?: error("Не удалось декодировать изображение.")
    } finally {
        content.fill(0)
    }
}
