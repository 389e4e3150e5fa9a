/*
 * Draws square avatars with rounded corners for Compose. A tile can show an icon or the first
 * character of some text, an installed app's icon, or the user's own picture loaded from a file.
 * The app and user variants load their bitmap once per key through remember, and fall back to the
 * text tile when loading gives null. The tile color comes from an explicit parameter, a fixed
 * group table, or a hash of the text into a six-entry palette. Every variant clips its corners to
 * one eighth of the side.
 */
package app.beldevex.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.InAppTargets
import java.io.File

private val AVATAR_COLORS = listOf(
    Color(0xFF5B8FF9),
    Color(0xFF5AD8A6),
    Color(0xFFF6BD16),
    Color(0xFFE8684A),
    Color(0xFF9270CA),
    Color(0xFF269A99),
)

/** 按文字哈希取稳定底色;空文字用第一种颜色。 */
private fun colorFor(text: String): Color {
    if (text.isEmpty()) return AVATAR_COLORS[0]
    var h = 0
    // Masking with 0x7fffffff keeps h non-negative after overflow, so the modulo below is always a
    // valid index. For example, "ab" gives 97*31+98 = 3105, and 3105 % 6 = 3, which picks the
    // fourth color.
    for (c in text) h = (h * 31 + c.code) and 0x7fffffff
    return AVATAR_COLORS[h % AVATAR_COLORS.size]
}

/**
 * 按群名取标识色,未映射的群用灰色。
 */
fun groupColor(group: String): Color = when (group) {
    "身体" -> Color(0xFF7A5CD6)
    "学习" -> Color(0xFFF5222D)
    "心情" -> Color(0xFFF6BD16)
    "专注" -> Color(0xFF9270CA)
    "助理" -> Color(0xFF3D7EFF)
    else -> Color(0xFF9A9A9E)
}

/**
 * 圆角方格头像:[icon] 非空时画白色图标,否则显示 [text] 的首字;
 * [color] 为空时按文字取稳定底色。圆角为边长的 1/8。
 */
@Composable
fun Avatar(text: String, size: Dp = 48.dp, color: Color? = null, icon: WxIcon? = null, modifier: Modifier = Modifier) {
    val box = modifier.size(size)
        .clip(RoundedCornerShape(size * 0.125f))
        .background(color ?: colorFor(text))
    Box(box, contentAlignment = Alignment.Center) {
        if (icon != null)
            // The icon takes 52% of the side and the text 44%. The text size reuses the dp number
            // as sp, so a 48dp tile gets a 24.96dp icon or 21.12sp text.
            WxIconView(icon, Color.White, size = size * 0.52f)
        else
            Text(text.take(1), color = Color.White, fontSize = (size.value * 0.44f).sp)
    }
}

/**
 * 应用图标头像:取不到该包的图标时回退为 [fallback] 文字头像。
 */
@Composable
fun AppAvatar(pkg: String, fallback: String, size: Dp = 48.dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed by pkg, so the icon is drawn only on first composition or when the package changes.
    val bitmap = remember(pkg) { appIcon(context, pkg) }
    if (bitmap != null) {
        Image(
            bitmap,
            contentDescription = null,
            modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.125f)),
            contentScale = ContentScale.Fit,
        )
    } else {
        Avatar(fallback, size, modifier = modifier)
    }
}

/** 把应用图标画成 96×96 的位图;失败时返回 null。 */
private fun appIcon(ctx: Context, pkg: String): ImageBitmap? = runCatching {
    // An unknown package throws here. runCatching turns that into null, and the caller then shows
    // the fallback tile.
    val drawable = ctx.packageManager.getApplicationIcon(InAppTargets.basePkg(pkg))
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Fixed bounds scale a drawable of any size into the 96×96 pixel bitmap.
    drawable.setBounds(0, 0, 96, 96)
    drawable.draw(canvas)
    bitmap.asImageBitmap()
}.getOrNull()

/**
 * 用户自己的头像:读取 [path] 处的图片,读不到时显示 [fallback] 文字头像(强调色底)。
 */
@Composable
fun MeAvatar(path: String, fallback: String = "废", size: Dp = 64.dp) {
    val bitmap = remember(path) { decodeAvatar(path, 512) }
    if (bitmap != null) {
        Image(
            bitmap,
            contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.125f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Avatar(fallback, size, color = Palette.accent)
    }
}

/** 按 2 的幂降采样解码,使宽高都不超过 [max];文件不存在或解码失败时返回 null。 */
private fun decodeAvatar(path: String, max: Int): ImageBitmap? {
    if (path.isBlank() || !File(path).exists()) return null
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this only fills in outWidth and outHeight and allocates no
        // pixels.
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Example: for 3000×2000 with max 512, sample goes 2 (1500), 4 (750), then 8 (375×250),
        // where it stops. If the bounds could not be read, outWidth stays negative and sample
        // stays 1.
        while (bounds.outWidth / sample > max || bounds.outHeight / sample > max) sample *= 2
        // decodeFile returns null for data it cannot decode, and the safe call passes that null
        // on.
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        bitmap?.asImageBitmap()
    }.getOrNull()
}
