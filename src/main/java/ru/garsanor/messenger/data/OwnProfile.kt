/*
 * Pairs a display name with an avatar bitmap, which may be null.
 */
package ru.garsanor.messenger.data

import android.graphics.Bitmap

data class OwnProfile(
    val displayName: String,
    val avatar: Bitmap?,
)
