/*
 * Draws a drawable resource as a Material 3 icon fixed at 24 dp, tinted with the ambient content
 * color unless a tint is passed.
 */
package ru.garsanor.messenger.ui.main

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun MessengerIcon(
    @DrawableRes asset: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // A null contentDescription marks the icon as decorative for accessibility services.
    Icon(
        painter = painterResource(asset),
        contentDescription = contentDescription,
        modifier = modifier.size(24.dp),
        tint = tint,
    )
}
