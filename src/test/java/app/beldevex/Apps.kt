package app.beldevex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/** Installs [pkg], named [label], with a launcher activity [activity], so the pickers list it and it can be started. */
fun installApp(ctx: Context, pkg: String, label: String, activity: String = "$pkg.Main") {
    val pm = shadowOf(ctx.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val cn = ComponentName(pkg, activity)
    pm.addActivityIfNotPresent(cn)
    pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
