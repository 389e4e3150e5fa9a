package app.beldevex.me

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.ui.Cell
import app.beldevex.ui.Gap
import app.beldevex.ui.InsetDivider

/**
 * Each val is built once when the object loads and then reused, so this content must not capture
 * any state.
 */
object `ComposableSingletons$SettingsSubPagesKt` {
    /**
     * This only displays the reason rules and checks nothing, so changing the wording changes no
     * behaviour.
     */
    internal val `lambda$1375002581`: @Composable ColumnScope.() -> Unit = {
        Cell("最少 4 个字符", "如「看视频」等过短内容不予通过")
        InsetDivider()
        Cell("不接受纯符号或数字", "如「。。。」「？？？」「111」")
        InsetDivider()
        Cell("过滤敷衍用语", "如「看看」「随便」「刷刷」，整句不足 6 个字时判定")
        InsetDivider()
        Cell("同一理由最多使用两次", "字面完全相同的计入")
    }

    internal val `lambda$454915887`: @Composable RowScope.() -> Unit = {
        Text("取消", color = app.beldevex.ui.Palette.muted, fontSize = 16.sp)
    }

    /**
     * Title slots have no RowScope receiver, unlike the button labels placed inside a row.
     */
    internal val `lambda$_1558423690`: @Composable () -> Unit = {
        Text("提醒阈值", color = app.beldevex.ui.Palette.text, fontSize = 17.sp)
    }

    internal val `lambda$_499553836`: @Composable RowScope.() -> Unit = {
        Text("保存", color = app.beldevex.ui.Palette.accent, fontSize = 16.sp)
    }

    internal val `lambda$_11506730`: @Composable RowScope.() -> Unit = {
        Text("恢复默认", color = app.beldevex.ui.Palette.muted, fontSize = 16.sp)
    }

    internal val `lambda$1821236571`: @Composable () -> Unit = {
        Text("判定要求", color = app.beldevex.ui.Palette.text, fontSize = 17.sp)
    }

    internal val `lambda$1447303189`: @Composable RowScope.() -> Unit = {
        Text("保存", color = app.beldevex.ui.Palette.accent, fontSize = 16.sp)
    }

    internal val `lambda$_525862189`: @Composable RowScope.() -> Unit = {
        Text("算了", color = app.beldevex.ui.Palette.muted, fontSize = 16.sp)
    }

    internal val `lambda$_1615366866`: @Composable () -> Unit = {
        Text("DeepSeek API key", color = app.beldevex.ui.Palette.text, fontSize = 17.sp)
    }

    /**
     * The warn colour marks the one destructive action. Save labels use accent and dismiss labels
     * use muted.
     */
    internal val `lambda$_2103301286`: @Composable RowScope.() -> Unit = {
        Text("清空", color = app.beldevex.ui.Palette.warn, fontSize = 16.sp)
    }

    internal val `lambda$60315288`: @Composable RowScope.() -> Unit = {
        Text("算了", color = app.beldevex.ui.Palette.muted, fontSize = 16.sp)
    }

    /**
     * This wording tells the user which data a reset clears and which it keeps.
     */
    internal val `lambda$2100149202`: @Composable () -> Unit = {
        Text(
            "统计、记录、古诗进度都会归零。监督列表和外观设置不动。清完不可恢复。",
            color = app.beldevex.ui.Palette.muted,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
    }

    internal val `lambda$1373987410`: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(16.dp)) {
            Text("这个 app 不让你少玩手机", color = app.beldevex.ui.Palette.text, fontSize = 16.sp)
            Gap(6)
            Text(
                "它只做一件事：你打开它之前，先问一句为什么。问完了还想进，那就进。",
                color = app.beldevex.ui.Palette.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        }
    }
}
