/*
 * Lets the user view and change the profile avatar, nickname and bio kept in Store.
 * PersonalInfoScreen mirrors the three Store values in local state and re-reads them whenever
 * version or bump changes. Tapping the avatar row opens the system content picker; saveAvatar
 * copies the chosen image, downsamples it and re-encodes it into private storage off the main
 * thread. Tapping the name or bio cell sets editing, which shows EditDialog. Saving writes Store,
 * updates local state, closes the dialog and calls onChanged.
 */
package app.beldevex.me

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.data.Store
import app.beldevex.ui.Cell
import app.beldevex.ui.Chevron
import app.beldevex.ui.Group
import app.beldevex.ui.GroupGap
import app.beldevex.ui.InsetDivider
import app.beldevex.ui.MeAvatar
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Says which text cell the open dialog edits; a null in editing means no dialog is shown.
 */
private enum class Field { NICK, BIO }

/**
 * 个人信息：头像（相册挑）/ 名字 / 签名，都能改（全部可选，留空走默认表达）。
 * 改完写进 [Store]。
 */
@Composable
fun PersonalInfoScreen(
    store: Store,
    version: Int,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
) {
    // version 或 bump 一变，就从 Store 重新读一遍
    val bump = remember { mutableIntStateOf(0) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The keys make these blocks re-run and re-read Store when version or bump changes; between
    // those changes, each save updates both Store and this state by hand.
    val nick = remember(version, bump.intValue) { mutableStateOf(store.nickname) }
    val bio = remember(version, bump.intValue) { mutableStateOf(store.bio) }
    val avatar = remember(version, bump.intValue) { mutableStateOf(store.avatarPath) }
    val editing = remember { mutableStateOf<Field?>(null) }
    // An empty string hides the error line; a failed avatar save sets it and a successful one
    // clears it.
    val err = remember { mutableStateOf("") }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult // 取消：不动
        scope.launch {
            // saveAvatar moves to the IO dispatcher itself, so this coroutine resumes on the
            // composition scope before it touches state.
            val saved = saveAvatar(ctx, uri)
            if (saved == null) {
                err.value = "这张图读不出来，换一张试试"
            } else {
                // Store is written first so the path persists; the avatar state makes MeAvatar
                // show the new image right away.
                store.avatarPath = saved
                avatar.value = saved
                err.value = ""
                onChanged()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        PageBar("个人信息", onBack)

        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            GroupGap()
            Group {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { pick.launch("image/*") }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("头像", color = Palette.text, fontSize = 17.sp)
                    Spacer(Modifier.weight(1f))
                    MeAvatar(avatar.value, size = 56.dp)
                    Spacer(Modifier.padding(start = 6.dp))
                    Chevron()
                }
            }

            GroupGap()
            Group {
                // Blank or whitespace-only values show a fallback label; the stored value is left
                // as it is.
                val nickShow = nick.value.ifBlank { "废了么" }
                Cell(
                    title = "名字",
                    value = nickShow,
                    chevron = true,
                    onClick = { editing.value = Field.NICK },
                )
                InsetDivider()
                val bioShow = bio.value.ifBlank { "没写" }
                Cell(
                    title = "签名",
                    value = bioShow,
                    chevron = true,
                    onClick = { editing.value = Field.BIO },
                )
            }

            if (err.value.isNotEmpty()) {
                Text(
                    err.value,
                    color = Palette.warn,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

            Text(
                "就存这台手机上。拦不拦、算不算，跟这两行字没关系。",
                color = Palette.faint,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    val field = editing.value
    if (field != null) {
        // All four settings depend only on field: a nickname gets a 12-character limit and a bio
        // gets 30.
        val title = if (field == Field.NICK) "改个名字" else "一句话签名"
        val hint = if (field == Field.NICK) "最多 12 个字" else "最多 30 个字"
        val initial = if (field == Field.NICK) nick.value else bio.value
        val max = if (field == Field.NICK) 12 else 30
        EditDialog(
            title = title,
            hint = hint,
            initial = initial,
            limit = max,
            allowEmpty = true,
            emptyNote = if (field == Field.NICK) "留空就用「废了么」" else "留空就不显示",
            onDismiss = { editing.value = null },
            onSave = { v ->
                when (field) {
                    // Store gets v unmodified, while the local state holds v.trim(), so the cell
                    // shows no leading or trailing spaces.
                    Field.NICK -> { store.nickname = v; nick.value = v.trim() }
                    Field.BIO -> { store.bio = v; bio.value = v.trim() }
                }
                editing.value = null
                onChanged()
            },
        )
    }
}

/** 头像存盘：相册里拿到的是临时 Uri，落进 app 私有目录才能持久保存；落盘前降采样到长边不超过 1024、JPEG 88。旧头像顺手清掉。 */
private suspend fun saveAvatar(ctx: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // Any exception here, from I/O or decoding, ends in null through getOrNull, and the caller
    // turns that into the error message.
    runCatching {
        val dir = File(ctx.filesDir, "avatar").apply { mkdirs() }
        val tmp = File(dir, "in.tmp")
        // A null stream from openInputStream also returns null, before anything in the folder is
        // touched.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tmp).use { input.copyTo(it) }
        } ?: return@runCatching null

        // 先只读尺寸，按需降采样
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in. If decoding
        // fails they are -1, so the loop below does not run and the full decode returns null.
        BitmapFactory.decodeFile(tmp.absolutePath, opts)
        var sample = 1
        // Doubles sample until both scaled sides fit in 1024. For example, 4000×3000 goes from 1
        // to 2 (2000×1500) to 4 (1000×750), so sample ends at 4; powers of two are what
        // inSampleSize honours.
        while (opts.outWidth / sample > 1024 || opts.outHeight / sample > 1024) sample *= 2
        val bmp = BitmapFactory.decodeFile(
            tmp.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return@runCatching null

        // Every file except tmp is removed before the new JPEG is written, so the folder ends up
        // holding a single avatar.
        dir.listFiles()?.forEach { if (it != tmp) it.delete() } // 只留一张头像
        // The timestamp gives each save a new path, so the value written to Store differs from the
        // previous one.
        val out = File(dir, "me-${System.currentTimeMillis()}.jpg") // 每次换个文件名
        // The bitmap is re-encoded as JPEG at quality 88, whatever format the source was in.
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        tmp.delete()
        // Recycling happens only after compress has finished reading the pixels.
        bmp.recycle()
        out.absolutePath
    }.getOrNull()
}

/**
 * 编辑弹窗：标题 + 输入框 + 计数/规则提示 + 保存 / 取消按钮。
 */
@Composable
private fun EditDialog(
    title: String,
    hint: String,
    initial: String,
    limit: Int,
    allowEmpty: Boolean,
    emptyNote: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // remember has no key, so initial is read only when the dialog enters composition. The caller
    // removes the dialog on close, so each opening starts from the current value.
    val value = remember { mutableStateOf(initial) }
    // With allowEmpty true, as this screen passes, saving is always enabled; otherwise blank text
    // disables the save button.
    val canSave = allowEmpty || value.value.isNotBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Palette.surface,
        title = { Text(title, color = Palette.text, fontSize = 17.sp) },
        text = {
            Column {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Palette.field, RoundedCornerShape(6.dp))
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                ) {
                    // The hint is drawn under the field in the same Box and appears only while the
                    // text is empty.
                    if (value.value.isEmpty()) Text(hint, color = Palette.faint, fontSize = 15.sp)
                    // An edit that would exceed limit is dropped whole, so pasting a too-long
                    // string leaves the text unchanged rather than cutting it off. Length counts
                    // UTF-16 chars.
                    BasicTextField(
                        value = value.value,
                        onValueChange = { if (it.length <= limit) value.value = it },
                        textStyle = TextStyle(color = Palette.text, fontSize = 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Palette.accent),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(9.dp))
                // Shows the current length against limit, followed by the caller's note on what an
                // empty value means.
                Text("${value.value.length}/$limit · $emptyNote", color = Palette.faint, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = { if (canSave) onSave(value.value) }, enabled = canSave) {
                // The colour follows canSave, matching the enabled flag, and onClick checks
                // canSave again before calling onSave.
                Text("保存", color = if (canSave) Palette.accent else Palette.faint, fontSize = 16.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancelling calls onDismiss without saving, the same as tapping outside the
                // dialog.
                Text("算了", color = Palette.muted, fontSize = 16.sp)
            }
        },
    )
}
