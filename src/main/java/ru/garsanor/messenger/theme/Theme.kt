package ru.garsanor.messenger.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand palette of РЯДОМ; the screens and brand composables draw with these directly. */
object RyadomColors {
    val green = Color(0xFF1F7A4D)
    val greenLight = Color(0xFF3FA86F)
    val lime = Color(0xFFB8E04A)
    val blueAvatar = Color(0xFFCFE3F7)
    val greenAvatar = Color(0xFFCDEBD6)
    val peachAvatar = Color(0xFFF9D9C4)
    val paper = Color(0xFFFFFFFF)
    val muted = Color(0xFF7B8279)
    val field = Color(0xFFF0F2EA)
    val ink = Color(0xFF1D241F)
    val cream = Color(0xFFF7F6EE)
    val line = Color(0xFFE3E6DC)
}

/** Light Material 3 theme built on the brand palette. */
@Composable
fun Theme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = RyadomColors.green,
            onPrimary = Color.White,
            secondary = RyadomColors.greenLight,
            tertiary = RyadomColors.lime,
            background = RyadomColors.paper,
            onBackground = RyadomColors.ink,
            surface = RyadomColors.paper,
            onSurface = RyadomColors.ink,
            surfaceVariant = RyadomColors.field,
            onSurfaceVariant = RyadomColors.muted,
            outlineVariant = RyadomColors.line,
        ),
        content = content,
    )
}
