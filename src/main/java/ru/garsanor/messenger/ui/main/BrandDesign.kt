/*
 * Draws the messenger's brand visuals and small shared controls: a vector glyph, a wordmark,
 * circular avatars, a bottom navigation bar, a search field, chat filter chips, a tiled chat
 * wallpaper and reaction symbols. The vector drawings keep fixed design coordinates (400×320 for
 * the glyph, 24×24 for the heart) and scale them to the size the caller's modifier gives. The
 * wallpaper instead converts dp to pixels and tiles outlines across the canvas. No selection or
 * text state is held here: callers pass the selected key or the current value in and receive
 * changes through callbacks. Two plain functions format attachment sizes and Russian member
 * counts.
 */
package ru.garsanor.messenger.ui.main

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.garsanor.messenger.theme.RyadomColors

/** Знак бренда: два пузыря чата, нарисованные в системе координат 400×320 и растянутые на весь холст. */
@Composable
fun BrandGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The two factors are independent, so a canvas whose proportions differ from 400:320
        // stretches the glyph rather than letterboxing it.
        val sx = size.width / 400f
        val sy = size.height / 320f
        // Pivoting at Offset.Zero keeps design point (0,0) at the canvas's top-left. The default
        // pivot is the center, which would shift the scaled drawing off the canvas.
        scale(sx, sy, Offset.Zero) {
            val chat = Path().apply {
                moveTo(152f, 18f)
                cubicTo(65f, 18f, 8f, 78f, 8f, 151f); cubicTo(8f, 189f, 21f, 216f, 44f, 241f)
                lineTo(27f, 284f); quadraticTo(24f, 295f, 37f, 290f); lineTo(85f, 266f)
                cubicTo(105f, 274f, 128f, 278f, 152f, 278f); cubicTo(234f, 278f, 292f, 222f, 292f, 150f)
                cubicTo(292f, 77f, 235f, 18f, 152f, 18f); close()
            }
            // No start or end is given, so the gradient spans the drawing area diagonally rather
            // than just the bubble's bounds.
            drawPath(
                chat,
                Brush.linearGradient(listOf(RyadomColors.green, RyadomColors.greenLight)),
            )
            // This bubble is drawn after the first, so it covers the first bubble wherever the two
            // overlap.
            val lime = Path().apply {
                moveTo(274f, 86f)
                cubicTo(206f, 86f, 157f, 131f, 157f, 191f); cubicTo(157f, 249f, 205f, 295f, 270f, 295f)
                quadraticTo(293f, 295f, 313f, 290f); lineTo(354f, 310f)
                quadraticTo(367f, 316f, 364f, 301f); lineTo(350f, 266f)
                cubicTo(375f, 245f, 388f, 222f, 388f, 190f); cubicTo(388f, 131f, 341f, 86f, 274f, 86f); close()
            }
            drawPath(lime, Brush.linearGradient(listOf(RyadomColors.lime, Color(0xFFD2F16D))))
        }
    }
}

/** Знак бренда и надпись «РЯДОМ» в одну строку. */
@Composable
fun BrandWordmark() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // 48×39 dp is close to the 400:320 design ratio (1.23 against 1.25), so BrandGlyph
        // stretches the drawing only slightly.
        BrandGlyph(Modifier.width(48.dp).height(39.dp))
        Text(
            "РЯДОМ",
            color = RyadomColors.green,
            fontSize = 26.sp,
            lineHeight = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.7).sp,
        )
    }
}

/**
 * Shows a circular avatar. When a bitmap is given it is cropped to fill the circle; otherwise the
 * name's first letter is drawn on a colored disc.
 */
@Composable
fun BrandAvatar(name: String, bitmap: Bitmap? = null, size: Dp = 56.dp, modifier: Modifier = Modifier) {
    // Trims the name, drops one leading "@" and takes the first character in upper case, so "
    // @kate" gives "K". An empty name, or one that is only "@", falls back to "Р".
    val initial = (name.trim().removePrefix("@").firstOrNull()?.uppercaseChar()?.toString() ?: "").ifBlank { "Р" }
    // A few Cyrillic and Latin initials map to fixed colors. Any other initial picks one of four
    // colors by the hash of the whole name, "@" included. floorMod keeps the index in 0..3 even
    // for a negative hash: -5 gives 3.
    val fill = when (initial) {
        "Р", "R" -> RyadomColors.blueAvatar
        "А", "A" -> RyadomColors.lime
        "Д", "К", "D", "K" -> RyadomColors.greenAvatar
        "П", "Г", "P", "G" -> RyadomColors.peachAvatar
        else -> listOf(RyadomColors.lime, RyadomColors.blueAvatar, RyadomColors.peachAvatar, RyadomColors.greenAvatar)[
            Math.floorMod(name.hashCode(), 4)
        ]
    }
    // Clipping comes before background, so both the fill and a cropped bitmap stay inside the
    // circle.
    Box(modifier.size(size).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The letter scales with the avatar: the default 56 dp gives 56 × 0.43 ≈ 24.1 sp.
            Text(initial, color = RyadomColors.green, fontSize = (size.value * 0.43f).sp, fontWeight = FontWeight.Normal)
        }
    }
}

@Composable
fun BrandBottomNavigation(selected: String, onChats: () -> Unit, onChannels: () -> Unit, onProfile: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(RyadomColors.paper).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry is a key, a label and an icon. The key is compared with selected to style the
        // tab, so a selected value matching no key leaves every tab unhighlighted.
        listOf(
            Triple("chats", "Чаты", MessengerIcons.chats),
            Triple("channels", "Каналы", MessengerIcons.channels),
            Triple("profile", "Профиль", MessengerIcons.profile),
        ).forEach { (key, label, icon) ->
            val onClick = when (key) {
                "chats" -> onChats
                "channels" -> onChannels
                else -> onProfile
            }
            // The first positional argument is the click handler. weight(1f) gives the three tabs
            // equal widths after the 6 dp gaps.
            Surface(
                onClick,
                Modifier.weight(1f),
                shape = RoundedCornerShape(24.dp),
                color = if (selected == key) RyadomColors.lime else RyadomColors.paper,
            ) {
                Column(
                    Modifier.height(52.dp).padding(horizontal = 0.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MessengerIcon(icon, null, tint = RyadomColors.green)
                    // Label color and weight follow the selection, while the icon tint stays green
                    // in both states.
                    Text(label, color = if (selected == key) RyadomColors.green else RyadomColors.muted, fontSize = 12.sp, lineHeight = 15.sp, fontWeight = if (selected == key) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * Single-line search field with a rounded background, a leading icon and a placeholder. The text
 * lives with the caller through value and onValueChange.
 */
@Composable
fun BrandSearch(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "Поиск") {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(21.dp)).background(RyadomColors.field),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = RyadomColors.ink),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        cursorBrush = androidx.compose.ui.graphics.SolidColor(RyadomColors.green),
        decorationBox = { field ->
            Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MessengerIcon(MessengerIcons.search, null, tint = RyadomColors.muted)
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the field in the same Box, only while value
                    // is empty, so it disappears with the first typed character.
                    if (value.isEmpty()) Text(placeholder, color = RyadomColors.muted, fontSize = 16.sp)
                    field()
                }
            }
        },
    )
}

/**
 * Three equal-width chips keyed "all", "direct" and "groups". A tap only reports the key; the
 * highlight moves once the caller passes that key back as selected.
 */
@Composable
fun BrandChatFilters(selected: String, onSelected: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf("all" to "Все", "direct" to "Личные", "groups" to "Группы").forEach { (key, label) ->
            Surface(
                onClick = { onSelected(key) },
                Modifier.weight(1f),
                shape = RoundedCornerShape(19.dp),
                color = if (selected == key) RyadomColors.green else RyadomColors.field,
            ) {
                Box(Modifier.height(42.dp), contentAlignment = Alignment.Center) {
                    Text(label, color = if (selected == key) Color.White else RyadomColors.green, fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * Фон чата: контурные мотивы, разложенные плиткой со сдвигом через ряд. В группах плитка мельче,
 * а мотивы чередуются.
 */
@Composable
fun BrandChatWallpaper(group: Boolean, modifier: Modifier = Modifier) {
    // The cream background is painted beneath the canvas content; the tiles add only thin outlines
    // on top of it.
    Canvas(modifier.background(RyadomColors.cream)) {
        // Group chats use 74 dp tiles instead of 220 dp, which packs many more marks into the same
        // area.
        val tile = if (group) 74f.dp.toPx() else 220f.dp.toPx()
        val stroke = Stroke(width = 1.4f.dp.toPx())
        val color = Color(0xFFBFC2A8).copy(alpha = if (group) 0.17f else 0.13f)
        // Rows start a third of a tile above the top edge and continue until y passes height plus
        // one tile, so partly visible marks at both edges are drawn. With a 220 px tile and 800 px
        // height, y runs -73.3, 146.7, 366.7, 586.7, 806.7: five rows.
        var y = -tile / 3f
        var row = 0
        while (y < size.height + tile) {
            // Even rows start at -tile/5 and odd rows at -tile/2, which staggers alternate rows.
            // With a 220 px tile that is -44 against -110.
            var x = -tile / if (row % 2 == 0) 5f else 2f
            var column = 0
            while (x < size.width + tile) {
                translate(x, y) {
                    // Each mark spans about 62% of its tile in its design coordinates, leaving
                    // space between neighbors.
                    val p = tile * 0.62f
                    val mark = Path()
                    // Outside groups this is always 0, so only the else shape is drawn. In groups,
                    // (row + column) % 4 shifts by one on each row, so equal shapes line up
                    // diagonally.
                    when (if (group) (row + column) % 4 else 0) {
                        1 -> { mark.moveTo(0f, p); mark.lineTo(p * 0.36f, p * 0.24f); mark.lineTo(p * 0.56f, p * 0.54f); mark.lineTo(p * 0.73f, p * 0.15f); mark.lineTo(p * 1.15f, p); mark.close() }
                        2 -> { mark.moveTo(p * 0.5f, p * 0.94f); mark.cubicTo(p * -0.15f, p * 0.46f, p * 0f, p * -0.06f, p * 0.5f, p * 0.23f); mark.cubicTo(p * 1f, p * -0.07f, p * 1.16f, p * 0.46f, p * 0.5f, p * 0.94f); mark.close() }
                        // This shape is never closed; it is made of separate subpaths, each
                        // started by moveTo.
                        3 -> { mark.moveTo(p * 0.46f, p * 1.1f); mark.lineTo(p * 0.46f, p * 0.05f); mark.moveTo(p * 0.44f, p * 0.7f); mark.cubicTo(p * 0.02f, p * 0.72f, p * -0.05f, p * 0.36f, p * 0.12f, p * 0.28f); mark.quadraticTo(p * 0.5f, p * 0.32f, p * 0.44f, p * 0.7f); mark.moveTo(p * 0.48f, p * 0.51f); mark.cubicTo(p * 0.87f, p * 0.45f, p * 1.02f, p * 0.11f, p * 0.89f, p * 0.04f); mark.quadraticTo(p * 0.51f, p * 0.04f, p * 0.48f, p * 0.51f) }
                        else -> { mark.moveTo(p * 0.16f, p * 0.12f); mark.cubicTo(p * -0.08f, p * 0.25f, p * -0.08f, p * 0.8f, p * 0.19f, p * 0.87f); mark.lineTo(p * 0.15f, p * 1.05f); mark.lineTo(p * 0.36f, p * 0.92f); mark.cubicTo(p * 1.17f, p * 1.1f, p * 1.13f, p * -0.03f, p * 0.48f, p * 0.08f); mark.quadraticTo(p * 0.3f, p * 0.06f, p * 0.16f, p * 0.12f); mark.close() }
                    }
                    // Stroke style draws only outlines, using the faint per-mode alpha chosen
                    // above.
                    drawPath(mark, color, style = stroke)
                }
                x += tile
                column += 1
            }
            y += tile
            row += 1
        }
    }
}

/**
 * Returns null for null or negative input. The thresholds are binary: 1_572_864 gives "1,5 МБ"
 * (the Russian locale uses a decimal comma), 2_500 gives "2 КБ" because integer division
 * truncates, and 1_023 gives "1023 Б".
 */
fun formatAttachmentSize(bytes: Long?): String? =
    bytes?.takeIf { it >= 0L }?.let { size ->
        when {
            size >= 1_048_576L -> String.format(Locale("ru"), "%.1f МБ", size / 1_048_576f)
            size >= 1_024L -> "%d КБ".format(size / 1_024L)
            else -> "$size Б"
        }
    }

/**
 * Chooses the Russian plural form. The 11–14 check on the last two digits runs first, so 11 and
 * 112 take "участников", 21 takes "участник" and 22 takes "участника". Negative counts give
 * negative remainders that match no case and fall to "участников".
 */
fun memberCountLabel(count: Int): String {
    val unit = when {
        count % 100 in 11..14 -> "участников"
        count % 10 == 1 -> "участник"
        count % 10 in 2..4 -> "участника"
        else -> "участников"
    }
    return "$count $unit"
}

@Composable
fun BrandReactionSymbol(key: String) {
    // The list covers heart keys written with and without a variation selector.
    if (key in listOf("💚", "❤️", "❤", "♥", "♥️")) {
        Canvas(Modifier.size(19.dp)) {
            // The heart is defined in a 24×24 design box and scaled to the 19 dp canvas below.
            val heart = Path().apply {
                moveTo(12f, 21f)
                cubicTo(10f, 19f, 3f, 15f, 2.2f, 9.5f)
                cubicTo(1f, 4f, 7f, 1f, 12f, 6f)
                cubicTo(17f, 1f, 23f, 4f, 21.8f, 9.5f)
                cubicTo(21f, 15f, 14f, 19f, 12f, 21f)
                close()
            }
            // The scale pivots at the origin, as in BrandGlyph, so the 24×24 box maps onto the
            // whole canvas.
            scale(size.width / 24f, size.height / 24f, Offset.Zero) {
                // Only the green heart key is drawn in the brand green; every other heart key gets
                // the fixed color.
                drawPath(heart, if (key == "💚") RyadomColors.green else Color(0xFFFF5269))
            }
        }
    } else {
        // Any other reaction key is shown as plain text.
        Text(key, color = RyadomColors.green, fontSize = 15.sp)
    }
}
