/*
 * Effect cleanup that stops the held video view's playback and then clears the one-slot holder.
 */
package ru.garsanor.messenger.ui.main

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult

class VideoPreviewDisposer(
    private val videoViewRef: Array<VideoView?>,
) :
    DisposableEffectResult {
    override fun dispose() {
        videoViewRef[0]?.let(VideoView::stopPlayback)
        videoViewRef[0] = null
    }
}
