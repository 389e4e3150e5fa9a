/*
 * Posts, updates and clears one ongoing progress notification under the fixed id ID on channel CH,
 * asking Android 16+ to promote it to a Live Update. supported and canPromote are checks a caller
 * can run before posting. post calls build to assemble a ProgressStyle notification, then hands it
 * to NotificationManager.notify. Every path that gets a NotificationManager runs ensureChannel
 * first, so the channel exists before any notify. promoted reads the active notification's flags
 * back to see whether promotion really happened, and probe folds these checks into one diagnostic
 * line.
 */
package app.beldevex.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.beldevex.AppPending
import app.beldevex.MainActivity
import app.beldevex.R

/**
 * Live Update 实时活动(Android 16+ ProgressStyle)——AI 干活时的进度通知,请求钉在状态栏、锁屏。
 *
 * 条件:① Android 16+  ② POST_NOTIFICATIONS 已授予  ③ 系统允许本 app 发实时活动(见 canPromote)。
 * 发出去不等于显示了,真有没有挂上看 promoted。
 */
object Live {
    /** 旧通道 id,建通道时会被删掉;现用 CH。 */
    private const val CH_OLD = "beldevex_live"
    private const val CH = "beldevex_live_v2"
    /**
     * Shared by post, promoted and clear, so each post replaces the previous notification instead
     * of stacking a new one.
     */
    const val ID = 7301
    private const val P_NOTIFY = "android.permission.POST_NOTIFICATIONS"

    /**
     * Turns a failed service lookup into null; every caller reads null as "unavailable" and
     * returns false or null.
     */
    private fun nm(ctx: Context): NotificationManager? = runCatching {
        ctx.getSystemService(NotificationManager::class.java)
    }.getOrNull()

    /** 原则上有没有这方案(系统够新、通知权限有、拿得到 NotificationManager),顺手建好通道。
     *  不碰 canPostPromotedNotifications。 */
    fun supported(ctx: Context): Boolean {
        // 36 is the Android 16 API level; below it there is nothing to promote.
        if (Build.VERSION.SDK_INT < 36) return false
        val perm = runCatching {
            ctx.checkSelfPermission(P_NOTIFY) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        if (!perm) return false
        val m = nm(ctx) ?: return false
        ensureChannel(m)
        return true
    }

    /** 系统放不放本 app 发实时活动;Android 16 以下或拿不到结果时为 null。 */
    fun canPromote(ctx: Context): Boolean? {
        // null means unknown, which is different from false, meaning the system refuses.
        if (Build.VERSION.SDK_INT < 36) return null
        val m = nm(ctx) ?: return null
        ensureChannel(m)
        return runCatching { m.canPostPromotedNotifications() }.getOrNull()
    }

    /** 直接跳到"这个 app 的实时活动开关"。 */
    fun openPromotionSettings(ctx: Context): Boolean = runCatching {
        // NEW_TASK lets this start from a non-Activity context; if no activity handles the action,
        // the exception becomes false.
        ctx.startActivity(
            Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("android.provider.extra.APP_PACKAGE", ctx.packageName)
        ); true
    }.getOrDefault(false)

    /** 发/更新一条进度通知。done=任务完,进度满格并摘掉动画。true=确实交给系统了(发出去不等于显示了)。 */
    fun post(ctx: Context, head: String, text: String, chip: String, done: Boolean): Boolean {
        val m = nm(ctx) ?: return false
        // If the channel can't be created or read, nothing is posted.
        if (!ensureChannel(m)) return false
        return runCatching {
            // Because ID is reused, each step updates the same notification, and setOnlyAlertOnce
            // keeps those updates silent.
            m.notify(ID, build(ctx, head, text, chip, done)); true
        }.onFailure { Diag.err("live.post", it) }.getOrDefault(false)
    }

    /** 组装进度通知:进行中为不定进度,done 时满格。 */
    fun build(ctx: Context, head: String, text: String, chip: String, done: Boolean): Notification {
        // build is public and can run without post, so it makes sure of the channel itself; a
        // missing manager is ignored here.
        nm(ctx)?.let { ensureChannel(it) }
        // Any error is swallowed inside arm, so building continues regardless.
        AppPendingBridge.arm()
        // 点开通知回到主界面
        val open = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Text is clipped with take: a 30-character head shows only its first 24.
        val b = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(head.take(24))
            .setContentText(text.take(60))
            .setContentIntent(open)
            .setOngoing(true)          // 活着钉着,不可滑掉
            .setOnlyAlertOnce(true)    // 每步刷新不再响/振
            .setShowWhen(false)
            .setAutoCancel(false)
            .setRequestPromotedOngoing(true)  // 请求升为实时活动(系统不保证)
        // 进行中:不定进度;完成:满格
        val style = NotificationCompat.ProgressStyle()
        // done stops the animation and sets progress to 100; otherwise the bar animates with no
        // value.
        if (done) { style.setProgressIndeterminate(false); style.setProgress(100) }
        else { style.setProgressIndeterminate(true) }
        b.setStyle(style)
        b.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // A blank chip leaves the short critical text unset.
        if (chip.isNotBlank()) b.setShortCriticalText(chip.take(12)) // 状态栏 chip 上的短文本
        return b.build()
    }

    /** 当前活着的进度通知,系统有没有真的给它"实时活动"这个身份(FLAG_PROMOTED_ONGOING = 0x40000)?
     *  canPromote 只管允许不允许,这一位才管有没有真挂上。 */
    fun promoted(ctx: Context): Boolean {
        // false rather than null, because below Android 16 nothing can be promoted.
        if (Build.VERSION.SDK_INT < 36) return false
        val m = nm(ctx) ?: return false
        return runCatching {
            // Only this app's notifications are listed; the match needs both the id and the flag
            // bit.
            m.activeNotifications.any {
                it.id == ID && (it.notification.flags and 0x40000) != 0
            }
        }.getOrDefault(false)
    }

    /**
     * A missing manager or an exception is ignored, so calling this with nothing posted does no
     * harm.
     */
    fun clear(ctx: Context) { runCatching { nm(ctx)?.cancel(ID) } }

    /** 诊断用:汇报系统版本、通知权限、canPromote、supported 和当前时间。 */
    fun probe(ctx: Context): String {
        val sdk = Build.VERSION.SDK_INT
        val perm = runCatching {
            ctx.checkSelfPermission(P_NOTIFY) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        // supported also creates the channel, so probing is not read-only.
        val ok = supported(ctx)
        // Unlike canPromote, this skips ensureChannel; null prints as "null".
        val system = if (sdk >= 36) runCatching {
            nm(ctx)?.canPostPromotedNotifications()
        }.getOrNull() else null
        return buildString {
            append("sdk=").append(sdk)
                .append(" notify=").append(perm)
                .append(" canPromote=").append(system)
                .append(" supported=").append(ok)
            append(" at=").append(System.currentTimeMillis())
        }
    }

    /**
     * true once the channel exists or has been created; any exception gives false, which stops
     * post. Deleting the old channel has its own runCatching, so a failure there does not block
     * creation.
     */
    private fun ensureChannel(m: NotificationManager): Boolean = runCatching {
        // 删掉弃用的旧通道
        runCatching { m.deleteNotificationChannel(CH_OLD) }
        // Android keeps a channel's settings after creation, so an existing channel is used as is
        // and never updated.
        if (m.getNotificationChannel(CH) == null) {
            val ch = NotificationChannel(CH, "AI 干活进度", NotificationManager.IMPORTANCE_DEFAULT)
                .apply {
                    description = "AI 操作手机时的实时进度，显示在状态栏和锁屏"
                    setShowBadge(false)
                    // 静音、不振、不闪灯
                    enableVibration(false); setSound(null, null); enableLights(false)
                }
            m.createNotificationChannel(ch)
        }
        true
    }.getOrDefault(false)

    /** API 36 的 canPostPromotedNotifications:编译用的 android-all 15 里没有,反射调;调用处都先判 SDK_INT >= 36。 */
    private fun NotificationManager.canPostPromotedNotifications(): Boolean =
        NotificationManager::class.java.getMethod("canPostPromotedNotifications").invoke(this) as Boolean

    /** 设置 AppPending 的当前会话,失败不影响发通知。 */
    private object AppPendingBridge {
        // Wrapped so an exception from AppPending never reaches build.
        fun arm() { runCatching { AppPending.actChat = "AI助理" } }
    }
}
